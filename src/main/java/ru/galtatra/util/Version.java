package ru.galtatra.util;

/**
 * Сравнение версий вида "2.0.15.4"
 */
public final class Version {

    private Version() {
    }

    /**
     * Сравнивает версии по числам между точками; недостающие и нечисловые части считаются нулем
     *
     * @return отрицательное число, если a меньше b, ноль, если равны, положительное, если больше
     */
    public static int compareVersions(String a, String b) {
        String[] left = a == null ? new String[0] : a.trim().split("\\.");
        String[] right = b == null ? new String[0] : b.trim().split("\\.");
        for (int i = 0; i < Math.max(left.length, right.length); i++) {
            int l = i < left.length ? Math.max(Utils.tryParseInt(left[i]), 0) : 0;
            int r = i < right.length ? Math.max(Utils.tryParseInt(right[i]), 0) : 0;
            if (l != r) {
                return Integer.compare(l, r);
            }
        }
        return 0;
    }
}
