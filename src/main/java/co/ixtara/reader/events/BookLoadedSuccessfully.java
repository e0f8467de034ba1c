package co.ixtara.reader.events;

/*
    posted when a book has been loaded successfully.
 */
public class BookLoadedSuccessfully {
}
