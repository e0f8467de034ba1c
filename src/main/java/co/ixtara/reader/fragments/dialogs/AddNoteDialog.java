package co.ixtara.reader.fragments.dialogs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import co.ixtara.reader.R;
import co.ixtara.reader.api.NotesAndMarks;

/**
 * The note and its callback come only through the constructor that takes them; the lint check
 * for that is suppressed. The framework recreates the dialog through the no-argument one.
 */
@SuppressLint("ValidFragment")
public class AddNoteDialog extends DialogFragment {

    private final NotesAndMarks mNote;
    private final OnSave mOnSave;

    /**
     * Used by the framework after a rotation or a process restore. The note and callback belong to
     * the page that opened the dialog and are not kept, so the recreated dialog closes at once.
     */
    public AddNoteDialog() {
        this(null, null, null);
    }

    public AddNoteDialog(Context context, NotesAndMarks note, OnSave onSave) {
        mNote = note;
        mOnSave = onSave;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mOnSave == null) {
            dismiss();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.reader_add_note_dialog, container, false);
        EditText editText = root.findViewById(R.id.edit_text);
        editText.requestFocus();

        // Only a type 0 mark has its text filled in; any other type opens with an empty field.
        if (mNote != null && mNote.getType() == NotesAndMarks.TYPE_NOTE) {
            editText.setText(mNote.getDisplayText());
        }

        root.findViewById(R.id.positive_button).setOnClickListener((v) -> {

            if (editText.getText() == null) {
                return;
            }

            // An existing mark is edited in place and then saved. With no mark, the text goes to
            // addNote even when it is empty.
            if (mNote != null) {
                // with text the mark is kept as type 0, emptied it becomes type 2
                if (!editText.getText().toString().equals("")) {
                    mNote.setDisplayText(editText.getText().toString());
                    mNote.setType(NotesAndMarks.TYPE_NOTE);
                } else {
                    mNote.setType(NotesAndMarks.TYPE_HIGHLIGHT);
                }

                mOnSave.save();
                dismiss();
            } else {
                mOnSave.addNote(editText.getText().toString());
                dismiss();
            }
        });

        root.findViewById(R.id.negative_button).setOnClickListener((v) -> dismiss());
        return root;
    }

    public interface OnSave {
        void save();

        void addNote(String text);
    }
}
