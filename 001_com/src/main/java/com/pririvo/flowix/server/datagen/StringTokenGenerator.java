package com.pririvo.flowix.server.datagen;

import com.pririvo.flowix.server.postgresql.Oid;
import com.pririvo.flowix.server.postgresql.Utils;

import java.lang.reflect.InvocationTargetException;

import net.datafaker.Faker;

/**
 * A token generator for string values based on the provided OID and options.
 */
public final class StringTokenGenerator extends BaseTokenGenerator<String> {
    private final Faker faker = new Faker();
    private final int length;

    /**
     * Length -1 turns off space padding in getToken.
     */
    public StringTokenGenerator(final Oid oid, final DataGenOptions options) {
        super(oid, options);
        this.length = -1;
        Utils.errorOnUnsupportedOid(oid, Oid.TEXT, Oid.BPCHAR, Oid.TEXT_ARRAY, Oid.BPCHAR_ARRAY);
    }

    /**
     * Generated text is padded with spaces up to this length.
     */
    public StringTokenGenerator(final Oid oid, final DataGenOptions options, final int length) {
        super(oid, options);
        this.length = length;
        Utils.errorOnUnsupportedOid(oid, Oid.BPCHAR, Oid.VARCHAR, Oid.CHAR, Oid.BPCHAR_ARRAY, Oid.VARCHAR_ARRAY,
            Oid.CHAR_ARRAY);
    }

    @Override
    String convert(final String value) {
        return value;
    }

    @Override
    public String getToken() {
        return fromValues().orElseGet(() -> {
            if (!options.theme().isEmpty()) {
                // theme is "<faker provider>.<provider method>", resolved reflectively on the Faker instance
                final String[] categories = options.theme().split("\\.");
                final String root = categories[0];
                final String sub = categories[1];
                try {
                    Object subObject = Faker.class.getMethod(root).invoke(faker);
                    Object result = subObject.getClass().getMethod(sub).invoke(subObject);
                    // The provider method must return a String, otherwise the cast throws
                    // ClassCastException.
                    return (String) result;
                } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
            }
            // An empty min or max counts as 0; non-numeric text throws NumberFormatException.
            final int min = options.min().isEmpty() ? 0 : Integer.parseInt(options.min());
            final int max = options.max().isEmpty() ? 0 : Integer.parseInt(options.max());
            final String generated = faker.text().text(min, max);

            // With length 10 and 7 generated characters, 3 spaces are added. Lengths below 2,
            // including the -1 default, add none, and so does text as long as length or longer.
            var spaceNumber = length < 2 ? 0 : Math.max(0, length - generated.length());
            return generated + " ".repeat(spaceNumber);
        });
    }
}
