/*
 * Reversibly permutes a string's characters under a numeric key, optionally with a prefix that is
 * checked on the way back. Both directions seed the generator from the key XOR the sum of the
 * character codes. A permutation keeps that sum, so unshuffling derives the same seed from the
 * shuffled text. shuffleChars draws n-1 swap indices. unshuffleChars draws the same indices and
 * applies the swaps in reverse order. The prefix is then compared and removed, with null on
 * mismatch.
 */
package app.util;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public abstract class StringShuffler
{
    // pseudo random number generator matching java.util.Random, seeded from a key and the chars of the string
    private static class SeededRandom
    {
        /**
         * The sum ignores character order; for "ab" it is 97 + 98 = 195 either way round.
         */
        SeededRandom(final long value, char[] array)
        {
            long sum = 0;
            for(char ch : array){
                sum += (long)ch;
            }
            setSeed(value ^ sum);
        }

        static int nextIndex(@NonNull SeededRandom random, int max)
        {
            return random.nextBounded(max);
        }

        private long seed;

        // same seed scrambling as java.util.Random.setSeed()
        private void setSeed(long seed)
        {
            // Keeps the low 48 bits, the generator's state size.
            this.seed = (seed ^ 0x5DEECE66DL) & ((1L << 48) - 1);
        }

        private int next(int bits)
        {
            // same linear congruential step as java.util.Random.next()
            seed = (seed * 0x5DEECE66DL + 0xBL) & ((1L << 48) - 1);
            // Returns the top bits of the 48-bit state, which vary most.
            return (int)(seed >>> (48 - bits));
        }

        // same algorithm as java.util.Random.nextInt(bound)
        private int nextBounded(int bound)
        {
            int x = next(31);

            // early exit - if bound is a power of 2
            if((bound & -bound) == bound)
            {
                // Scales x from [0, 2^31) into [0, bound) using its high bits; bound 1 always
                // gives 0.
                long product = bound * (long)x;
                return (int)(product >> 31);
            }

            // full version (rarely required)
            int nextex = x % bound;
            // The sum goes negative when x lies in the last incomplete block of bound values,
            // which would bias the result, so those draws are retried.
            while(x - nextex + (bound - 1) < 0)
            {
                x = next(31);
                nextex = x % bound;
            }
            return nextex;
        }
    }

    // reverses shuffleChars() by replaying its swaps in the opposite order
    private static char[] unshuffleChars(@NonNull final char[] array, SeededRandom random)
    {
        // The shuffle of n characters draws n-1 indices with bounds n-1 down to 1; the same draws
        // are recorded here in that order.
        final int swaps[] = new int[array.length];

        int length = array.length;
        int swapIndex = 0;
        while(--length > 0) {
            swaps[swapIndex++] = SeededRandom.nextIndex(random, length);
        }
        // The shuffle's last swap exchanged position 1, so undoing proceeds from position 1
        // upward, pairing each with the recorded indices from last to first.
        for( int i = 1; i < array.length; ++i )
        {
            // swapIndex ends generation at n-1, so the first decrement selects the final draw.
            swapIndex = -- swapIndex;
            int j = swaps[swapIndex];
            char c = array[i];
            array[i] = array[j];
            array[j] = c;
        }
        return array;
    }

    /**
     * Returns null for an empty string, unlike shuffleWithPrefix, which returns an empty value
     * unchanged.
     */
    @Nullable
    public static String unshuffle(final @NonNull String value, final long key)
    {
        return unshuffleWithPrefix(value, key, "");
    }

    /**
     * Returns null when value is null or empty, when the prefix is longer than the text, or when
     * the leading characters differ from the prefix. Example: shuffleWithPrefix("abc", k, "x")
     * shuffles "xabc". Unshuffling that with the same key yields "xabc", the "x" matches, and
     * "abc" is returned.
     */
    @Nullable
    public static String unshuffleWithPrefix( @Nullable String value, final long key, @NonNull final String prefix)
    {
        @Nullable String result = null;
        if(!StringUtils.isNullOrEmpty(value)) {
            char[] array = value.toCharArray();
            SeededRandom random = new SeededRandom(key, array);
            array = StringShuffler.unshuffleChars(array, random);
            if(0 != prefix.length()) {
                final char[] prefixArray = prefix.toCharArray();
                if(prefixArray.length > array.length){
                    result = null;
                } else {
                    boolean prefixOk = true;
                    for(int i = 0; i < prefixArray.length; ++i){
                        if(array[i] != prefixArray[i]){
                            prefixOk = false;
                            break;
                        }
                    }
                    if(prefixOk) {
                        result = String.valueOf(array, prefix.length(), array.length - prefix.length());
                    } else {
                        result = null;
                    }
                }
            } else {
                result = String.valueOf(array);
            }
        }
        return result;
    }

    /**
     * The prefix is added before seeding, so the seed covers the prefix characters too; an empty
     * value is returned as-is, without the prefix.
     */
    @NonNull
    public static String shuffleWithPrefix(@NonNull final String value, final long key, @NonNull final String prefix)
    {
        @NonNull String result = value;
        if(!StringUtils.isNullOrEmpty(value))
        {
            char[] array = (prefix + value).toCharArray();
            SeededRandom random = new SeededRandom(key, array);
            array = StringShuffler.shuffleChars(array, random);
            result = String.valueOf(array);
        }
        return result;
    }

    @NonNull // modifies chars in place
    private static char[] shuffleChars(@NonNull final char[] array, SeededRandom random)
    {
        // Each step swaps the last unfixed position with an index strictly below it, since the
        // bound is count itself.
        int count = array.length;
        while(count > 1)
        {
            count = count - 1;

            // not crypto safe
            int randomIndex = SeededRandom.nextIndex(random, count);

            char c = array[count];
            array[count] = array[randomIndex];
            array[randomIndex] = c;
        }
        return array;
    }
}
