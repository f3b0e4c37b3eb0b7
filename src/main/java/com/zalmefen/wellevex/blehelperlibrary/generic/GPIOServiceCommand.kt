package com.zalmefen.wellevex.blehelperlibrary.generic

/**
 * GPIO stands for General Purpose Input Output.  This service provides the ability to drive and read GPIO pins.
 */
enum class GPIOServiceCommand {
    /**
     * Entries carry no byte values here; reordering changes only their ordinals.
     */
    SET_OUTPUT,
    CLEAR_OUTPUT,
    TOGGLE_OUTPUT,
    READ_INPUT,
    SET_INTERRUPT_NOTIFICATIONS,
}
