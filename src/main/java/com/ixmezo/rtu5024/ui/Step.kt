package com.ixmezo.rtu5024.ui

/**
 * Private at top level, so only this file can use these steps.
 */
private enum class Step { LANGUAGE, START, RESTORE, NAME, DEVICE, SIM, TIMEZONE, PERMISSIONS, DETECT, BACKUP, DONE }
