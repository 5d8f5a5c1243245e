/*
 * Three party kinds. The constructor discards its number, so only the ordinal tells them apart.
 */
package app.data;

public enum PartyType
{
    Undefined(0),
    eItem(1),
    eCustomer(2);

    PartyType(int i)
    {
    }
}
