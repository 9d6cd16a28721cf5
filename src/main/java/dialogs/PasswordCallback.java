package dialogs;

public interface PasswordCallback extends NoticeDialogListener {
}
