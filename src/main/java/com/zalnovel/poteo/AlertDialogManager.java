package com.zalnovel.poteo;

/**
 * Alert dialog helper kept by the profile screen; the screen builds its alerts with
 * AlertDialog.Builder itself.
 */
public class AlertDialogManager {
}
