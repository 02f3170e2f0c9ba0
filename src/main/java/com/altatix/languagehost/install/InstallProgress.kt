/*
 * Pairs an amount done so far with a total that is null when unknown.
 */
package com.altatix.languagehost.install

data class InstallProgress(val done: Long, val total: Long?)
