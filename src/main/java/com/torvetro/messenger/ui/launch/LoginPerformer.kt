/*
 * Abstract base whose only member is a public LaunchService property.
 */
package com.torvetro.messenger.ui.launch

abstract class LoginPerformer(val service: LaunchService)
