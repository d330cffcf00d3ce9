/*
 * Holds one fixed version, compared, checked for equality and hashed by its numeric code.
 */
package app.funcs;

/**
 * Класс {@link Version}:
 * <br>
 * Версия 2.3.20; {@link #verCode} хранит её числом {@code major << 16 | minor << 8 | patch}.
 */
public final class Version implements Comparable {

    public static final Version CURRENT = new Version();

    public final int verCode;

    public Version() {
        // 2 << 16 is 131072, 3 << 8 is 768, and adding patch 20 gives 131860.
        verCode = 131860;
    }

    @Override
    public int compareTo(Object o) {
        // Every instance gets the same code from the only constructor, so this returns 0 for any
        // two versions.
        return verCode - ((Version) o).verCode;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        return o instanceof Version
                && this.verCode == ((Version) o).verCode;
    }

    @Override
    public String toString() {
        return "2.3.20";
    }

    @Override
    public int hashCode() {
        return verCode;
    }

}
