/* Test firmware: drives PB5 (pin 19) high, then sends "Hello\n" on UART0 again and again. */
#include <avr/io.h>
#include <util/delay.h>

int main(void)
{
    DDRB = _BV(PB5);
    PORTB = _BV(PB5);
    UBRR0 = 8;
    UCSR0B = _BV(TXEN0);
    for (;;) {
        for (const char *s = "Hello\n"; *s; s++) {
            loop_until_bit_is_set(UCSR0A, UDRE0);
            UDR0 = *s;
        }
        _delay_ms(20);
    }
}
