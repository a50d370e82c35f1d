/*
 * Lists four visual styles that callers can pick for an action.
 */
package com.torvarix.app.ui.design

enum class ActionStyle { Ink, Primary, Reward, OnDark }
