/*
 * Lists the I/O ports, each with its letter and the data-space addresses of its PORT, DDR and PIN
 * registers.
 */
package com.elbetec.javr.simavr;

public enum Port
{
    PORTA('A', 0, 0, 0),
    PORTB('B', 5, 4, 3),
    PORTC('C', 8, 7, 6),
    PORTD('D', 11, 10, 9);

    private final char port;
    private final short portAddr;
    private final short ddrAddr;
    private final short pinAddr;

    Port(char port, int portAddr, int ddrAddr, int pinAddr)
    {
        this.port = port;
        // Adding 32 (0x20) turns an I/O register offset into the data-space address used for the
        // register reads and writes, so PORTB's offset 5 becomes 37.
        this.portAddr = (short) (portAddr + 32);
        this.ddrAddr = (short) (ddrAddr + 32);
        this.pinAddr = (short) (pinAddr + 32);
    }

    public char getPort()
    {
        return port;
    }

    public short getPortAddr()
    {
        return portAddr;
    }

    public short getDdrAddr()
    {
        return ddrAddr;
    }

    public short getPinAddr()
    {
        return pinAddr;
    }
}
