package ag.common.tools;

public class StringFunction {

    /**
     * Like compareTo, with null ordered before any string.
     */
    public static int stringCompare(String a, String b) {
        if (a == null || b == null)
            return a == null ? (b == null ? 0 : -1) : 1;
        return a.compareTo(b);
    }
}
