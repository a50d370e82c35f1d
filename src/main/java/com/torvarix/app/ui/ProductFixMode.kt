/*
 * Selects which kind of product fix prompt a ProductFixConfig describes.
 */
package com.torvarix.app.ui

enum class ProductFixMode { Identity, Presence }
