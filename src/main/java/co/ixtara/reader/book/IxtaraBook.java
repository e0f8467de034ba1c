/*
 * Holds one opened book: its info, table of contents, page list, id locations, a word index map
 * and a BookContent built from the table of contents and a paginated chapter. One constructor
 * loads pages and id locations from the archive through BookManager; the other takes them
 * ready-made. shallowClone copies references only, so a clone shares the index map, arrays and
 * BookContent with its source.
 */
package co.ixtara.reader.book;

import co.ixtara.reader.api.IxtaraFileInfo;
import co.ixtara.reader.data.IxtaraChapter;
import co.ixtara.reader.pagination.PaginatedChapter;

import java.util.HashMap;
import java.util.Map;

public class IxtaraBook {


    public final IxtaraFileInfo info;
    public final IxtaraChapter[] toc;
    public final int[] pages;
    public final Map<String, Integer[]> index;
    public final Map<String, Integer> idLocations;
    public final BookContent bookContent;

    /**
     * Reads pages and id locations from the archive, so either may be null when its entry is
     * missing or unreadable; index always starts empty.
     */
    public IxtaraBook(String bookPath, IxtaraFileInfo info, IxtaraChapter[] toc, PaginatedChapter chapter) {
        this.info = info;
        this.toc = toc ;
        this.pages =  BookManager.getBookPages(bookPath);
        this.index = new HashMap<>();
        this.idLocations =  BookManager.getIdLocations(bookPath);
        bookContent = new BookContent(this.toc,chapter);

    }

    public IxtaraBook(IxtaraFileInfo info, IxtaraChapter[] toc, PaginatedChapter chapter,int[] pages,Map<String, Integer> idLocations) {
        this.info = info;
        this.toc = toc ;
        this.pages =  pages;
        this.idLocations =  idLocations ;
        this.index = new HashMap<>();
        bookContent = new BookContent(this.toc,chapter);

    }




    private IxtaraBook(IxtaraBook source) {
        info = source.info;
        toc = source.toc;
        pages = source.pages;
        idLocations = source.idLocations;
        index = source.index;
        bookContent = source.bookContent;
    }

    public IxtaraBook shallowClone() {
        return new IxtaraBook(this);
    }

}
