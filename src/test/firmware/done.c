/* Test firmware: sends "Up\n" on UART0, then sleeps with interrupts off, which ends the simulation. */
#include <avr/io.h>
#include <avr/interrupt.h>
#include <avr/sleep.h>

int main(void)
{
    UBRR0 = 8;
    UCSR0B = _BV(TXEN0);
    for (const char *s = "Up\n"; *s; s++) {
        loop_until_bit_is_set(UCSR0A, UDRE0);
        UDR0 = *s;
    }
    sleep_enable();
    cli();
    sleep_cpu();
}
