/*
 * Groups the animation type, scroll orientation and reader style into one value set at
 * construction; it has getters but no setters, though same-package code can still write its
 * package-private fields.
 */
package co.ixtara.reader.data;

import co.ixtara.reader.api.ReaderStyle;

public class ReaderConfiguration {
    int animationType;
    int scrollOrientation;
    ReaderStyle readerStyle;

    public ReaderConfiguration(int animationType, int scrollOrientation,
                               ReaderStyle readerStyle) {
        super();
        this.animationType = animationType;
        this.scrollOrientation = scrollOrientation;
        this.readerStyle = readerStyle;
    }

    public int getAnimationType() {
        return animationType;
    }

    public int getScrollOrientation() {
        return scrollOrientation;
    }

    public ReaderStyle getReaderStyle() {
        return readerStyle;
    }
}
