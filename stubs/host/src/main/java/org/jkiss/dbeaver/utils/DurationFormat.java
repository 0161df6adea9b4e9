// Stand-in for the host platform's duration styles.
package org.jkiss.dbeaver.utils;

public enum DurationFormat {
    SHORT,
    MEDIUM,
    LONG
}
