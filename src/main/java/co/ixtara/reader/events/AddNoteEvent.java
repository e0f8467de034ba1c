/*
 * Event that carries a single NotesAndMarks note, which receivers read through getNote.
 */
package co.ixtara.reader.events;

import co.ixtara.reader.api.NotesAndMarks;

public class AddNoteEvent {
    NotesAndMarks note;

    public AddNoteEvent(NotesAndMarks note) {
        this.note = note;
    }

    public NotesAndMarks getNote() {
        return note;
    }
}
