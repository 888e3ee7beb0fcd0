/*
 * Holds a short type code and an int amount, with a range field that the constructor always starts
 * at 0.
 */
package fennetor;

/** TypedAmount: short type + int amount */
public class TypedAmount
{
        public int amount;
        public short type;
        public short range;

        public TypedAmount(short itemType, int itemAmount)
        {
            range = 0;
            amount = itemAmount;
            type = itemType;
        }
};
