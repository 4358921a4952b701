/*
 * Describes one result column in PostgreSQL's RowDescription field layout and turns it into wire
 * bytes. newInstance reads table OID, position, type OID, type size and a raw type modifier,
 * splitting the modifier into precision and scale. toByteArray rebuilds that modifier through
 * typeModifier, so the static decoders and typeModifier must stay inverse for numeric types.
 */
package com.pririvo.flowix.server.data;

import org.postgresql.util.ByteConverter;
import com.pririvo.flowix.server.postgresql.Oid;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;

public record MockField(String name, @JsonIgnore int tableOid, int position, int oid, int length, int precision, int scale) {

    /**
     * values needs at least five entries in this order; index 4 is decoded twice, once for each
     * half.
     */
    public static MockField newInstance(String name, List<Integer> values) {
        return new MockField(name, values.get(0), values.get(1), values.get(2), values.get(3), typeModToPrecision(values.get(4)), typeModToScale(values.get(4)));
    }

    /**
     * Subtracting 4 removes the modifier's offset, and -1 means no modifier, giving 0. Example:
     * 655366 gives 2.
     */
    public static int typeModToScale(int typeMod) {
        return typeMod == -1 ? 0 : ((typeMod - 4) & 0xffff);
    }

    /**
     * Example: numeric(10,2) has modifier 655366; minus 4 is 655362, and its upper half is 10.
     */
    public static int typeModToPrecision(int typeMod) {
        return typeMod == -1 ? 0 : (((typeMod - 4) & 0xffff0000) >> 16);
    }

    private int typeModifier() {
        // Both zero is taken as no modifier, which is sent as -1.
        if (precision == 0 && scale == 0) return -1;
        Oid pgType = Oid.fromCode(oid);
        return switch (pgType) {
            // Example: precision 10 and scale 2 give (655360 | 2) + 4 = 655366.
            case NUMERIC -> (precision << 16 | scale & 0xffff) + 4;
            // The length sits in the low 16 bits, as newInstance reads it into scale. Example:
            // varchar(20), scale 20, gives 24.
            case VARCHAR, BPCHAR, CHAR -> scale + 4;
            default -> -1;
        };
    }

    public byte[] toByteArray() {
        byte[] columnLabelBytes = name.getBytes();
        // 18 fixed bytes follow the name and its null terminator: 4+2+4+2+4+2.
        byte[] result = new byte[columnLabelBytes.length + 1 + 18];

        byte[] tableOidBytes = new byte[4];
        byte[] positionInTableBytes = new byte[2];
        byte[] oidBytes = new byte[4];
        byte[] lengthBytes = new byte[2];
        byte[] modBytes = new byte[4];
        byte[] typeFormatBytes = new byte[2];

        ByteConverter.int4(tableOidBytes, 0, tableOid);
        ByteConverter.int2(positionInTableBytes, 0, position);
        ByteConverter.int4(oidBytes, 0, oid);
        ByteConverter.int2(lengthBytes, 0, length);
        ByteConverter.int4(modBytes, 0, typeModifier());
        // Format code 0 marks the column as text.
        ByteConverter.int2(typeFormatBytes, 0, 0);

        int offset = 0;
        System.arraycopy(columnLabelBytes, 0, result, offset, columnLabelBytes.length);
        offset += columnLabelBytes.length;
        result[offset] = 0;
        offset++;
        System.arraycopy(tableOidBytes, 0, result, offset, tableOidBytes.length);
        offset += tableOidBytes.length;
        System.arraycopy(positionInTableBytes, 0, result, offset, positionInTableBytes.length);
        offset += positionInTableBytes.length;
        System.arraycopy(oidBytes, 0, result, offset, oidBytes.length);
        offset += oidBytes.length;
        System.arraycopy(lengthBytes, 0, result, offset, lengthBytes.length);
        offset += lengthBytes.length;
        System.arraycopy(modBytes, 0, result, offset, modBytes.length);
        offset += modBytes.length;
        System.arraycopy(typeFormatBytes, 0, result, offset, typeFormatBytes.length);
        return result;
    }

    @Override
    public String toString() {
        return String.format("{n: %s, pos: %d, oid: %d, l: %d, pr: %d, sc: %d}",
                name, position, oid, length, precision, scale);
    }

    @JsonIgnore
    public int tableOid() {
        return tableOid;
    }
}
