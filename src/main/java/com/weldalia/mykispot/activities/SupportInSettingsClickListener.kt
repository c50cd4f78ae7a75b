package com.weldalia.mykispot.activities

/**
 * Opens the support dialog from the settings bar, as from the home bar: the same indicator shows until it closes.
 */
internal typealias SupportInSettingsClickListener = SupportInHomeClickListener
