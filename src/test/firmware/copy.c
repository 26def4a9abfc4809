/* Test firmware: copies input PD2 (pin 4) to output PB0 (pin 14). */
#include <avr/io.h>

int main(void)
{
    DDRB = _BV(PB0);
    for (;;) {
        if (PIND & _BV(PD2))
            PORTB |= _BV(PB0);
        else
            PORTB &= ~_BV(PB0);
    }
}
