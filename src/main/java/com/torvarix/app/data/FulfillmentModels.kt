/*
 * Declares a compile-time schema version constant for fulfillment rules.
 */
package com.torvarix.app.data

const val FULFILLMENT_RULE_SCHEMA_VERSION = 1
