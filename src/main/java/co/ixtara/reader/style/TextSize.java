/*
 * Lists five text size steps, declared from extra small to extra large.
 */
package co.ixtara.reader.style;

import java.io.Serializable;

public enum TextSize implements Serializable {
    EXTRA_SMALL,
    SMALL,
    MEDIUM,
    LARGE,
    EXTRA_LARGE
}
