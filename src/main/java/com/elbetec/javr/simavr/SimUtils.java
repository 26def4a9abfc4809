package com.elbetec.javr.simavr;

/**
 * simavr's ioctl numbers, computed as its AVR_IOCTL_DEF(a, b, c, d) macro does.
 */
public class SimUtils
{
    private static int AVR_IOCTL_DEF(int a, int b, int c, int d)
    {
        return a << 24 | b << 16 | c << 8 | d;
    }

    public static int AVR_IOCTL_IOPORT_GETIRQ(int name)
    {
        return AVR_IOCTL_DEF('i', 'o', 'g', name);
    }

    public static int AVR_IOCTL_UART_GETIRQ(int name)
    {
        return AVR_IOCTL_DEF('u', 'a', 'r', name);
    }

    public static int AVR_IOCTL_SPI_GETIRQ(int name)
    {
        return AVR_IOCTL_DEF('s', 'p', 'i', name);
    }
}
