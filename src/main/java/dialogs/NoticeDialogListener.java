/*
 * Implemented by the host of the password dialog; PasswordPositiveListener calls it only after the
 * typed text matched.
 */
package dialogs;

/**
 * The host of the PasswordDialogFragment: told when the password matched, with the dialog's mode.
 */
public interface NoticeDialogListener {
    void onDialogPositiveClick(int mode);
}
