/* Test firmware: SPI master. Sends 0x11 while PB2 (pin 16) is high, 0xA5 and 0x5A while it is
   low, then 0x22 while it is high again. */
#include <avr/io.h>

static void send(uint8_t value)
{
    SPDR = value;
    loop_until_bit_is_set(SPSR, SPIF);
}

int main(void)
{
    DDRB = _BV(PB2) | _BV(PB3) | _BV(PB5);
    PORTB = _BV(PB2);
    SPCR = _BV(SPE) | _BV(MSTR);
    send(0x11);
    PORTB &= ~_BV(PB2);
    send(0xA5);
    send(0x5A);
    PORTB |= _BV(PB2);
    send(0x22);
    for (;;)
        ;
}
