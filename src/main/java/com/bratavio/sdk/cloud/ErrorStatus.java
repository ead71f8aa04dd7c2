/*
 * Maps status codes for reading or writing GATT characteristics to named constants, each keeping
 * its integer in value.
 */
package com.bratavio.sdk.cloud;

/**
 * Enum class that represents different status for reading or writing GATT characteristics
 */
@SuppressWarnings({"unused", "WeakerAccess"})
enum ErrorStatus
{
    None(0x0000),
    Pending(0x3000),
    Parameter(0x3001),
    NotFound(0x3002),
    Read(0x3003),
    Write(0x3004),
    Unknown(0xFFFF);

    private final int value;

    int getValue()
    {
        return value;
    }

    ErrorStatus(int value)
    {
        this.value = value;
    }

    /**
     * Factory method that returns appropriate Status to given integer value
     *
     * @param value Integer to check for Status enum
     * @return For 0 returns Status.None, for other integers returns appropriate value, for not recognized integer returns Status.Unknown
     */
    static ErrorStatus getByValue(int value)
    {
        // The cases repeat each constant's value, so a new constant needs a matching case here or
        // getByValue returns Unknown for it. For example, 0x3002 gives NotFound, while 0x1234
        // falls to default and gives Unknown, as does 0xFFFF itself.
        switch (value)
        {
            case 0x0000:
                return None;
            case 0x3000:
                return Pending;
            case 0x3001:
                return Parameter;
            case 0x3002:
                return NotFound;
            case 0x3003:
                return Read;
            case 0x3004:
                return Write;
            default:
                return Unknown;
        }
    }
}
