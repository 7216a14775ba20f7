package net.belnetec.androidsdk.leaderboards;

/**
 * Display formats for leaderboard scores. The FixedPointN constants differ only in the number of
 * digits after the point.
 */
public enum FormatType
{
    /**
     * Integer score value
     */
    Integer,

    /**
     * Fixed point score value with one symbol after the point
     */
    FixedPoint1,

    /**
     * Fixed point score value with two symbol after the point
     */
    FixedPoint2,

    /**
     * Fixed point score value with three symbol after the point
     */
    FixedPoint3,

    /**
     * Fixed point score value with four symbol after the point
     */
    FixedPoint4,

    /**
     * Time score value
     */
    Time
}
