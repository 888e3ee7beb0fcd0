package fennetor;

/** TypedAmount: short type + int amount */
public class TypedAmount
{
        public int amount;
        public short type;
        public short slot;

        /**
         * slot is not a constructor argument and always starts at 0.
         */
        public TypedAmount(short itemType, int itemAmount)
        {
            slot = 0;
            amount = itemAmount;
            type = itemType;
        }
};
