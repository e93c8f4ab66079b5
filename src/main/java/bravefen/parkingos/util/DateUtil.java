/*
 * Gives the whole-second gap between two Date values.
 */
package bravefen.parkingos.util;

import java.util.Date;

public class DateUtil {

    // 相差秒数 (a - b)
    public static long getTimeDifferSec(Date a, Date b) {
        // Division truncates toward zero: 1999 ms gives 1, and -1999 ms gives -1.
        return (a.getTime() - b.getTime()) / 1000;
    }
}
