package parcel;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * Static methods for writing items to {@link Parcel}s.
 */
public abstract class ParcelWriter {

  /**
   * Write an outer object header into a parcel.
   *
   * @param parcel The parcel to write to.
   * @return A size position to pass to {@link #finishObjectHeader(Parcel, int)} once
   *         the object has been written.
   */
  public static int beginObjectHeader(Parcel parcel) {
    // Uses the variable-length header with the fixed id 20293 in place of a field number. Every
    // call must be paired with finishObjectHeader after the last field.
    return beginVariableHeader(parcel, 20293);
  }

  /**
   * Complete writing an outer object header into a parcel.
   *
   * @param parcel      The parcel to write to.
   * @param startOffset The offset from {@link #beginObjectHeader(Parcel)}.
   */
  public static void finishObjectHeader(Parcel parcel, int startOffset) {
    // Call this only after all fields are written, so that the stored length covers them.
    finishVariableHeader(parcel, startOffset);
  }

  /**
   * Write a boolean value into the given {@link Parcel}.
   *
   * @param parcel The {@link Parcel} to write to.
   * @param field  The field to write; limited to 16 bits.
   * @param value  The boolean value to write.
   */
  public static void writeBoolean(Parcel parcel, int field, boolean value) {
    // A boolean takes a full 4-byte int: 1 for true, 0 for false.
    writeHeader(parcel, field, 4);
    parcel.writeInt(value ? 1 : 0);
  }

  /**
   * Write a boolean array into the given {@link Parcel}.
   *
   * @param parcel The {@link Parcel} to write to.
   * @param field  The field to write; limited to 16 bits.
   * @param values The {@code boolean[]} to write.
   */
  public static void writeBooleanArray(Parcel parcel, int field,
      boolean[] values, boolean useNull) {
    // With useNull, null is written as a header with length 0 and no payload. Without it, nothing
    // is written and the field is absent. The other nullable writers follow the same rule.
    if (values == null) {
      if (useNull) {
        writeHeader(parcel, field, 0);
      }
      return;
    }

    // The payload length is not known yet, so it is reserved here and filled in by
    // finishVariableHeader.
    int offset = beginVariableHeader(parcel, field);
    parcel.writeBooleanArray(values);
    finishVariableHeader(parcel, offset);
  }

  /**
   * Write a {@link Boolean} into the given {@link Parcel}.
   *
   * @param parcel The {@link Parcel} to write to.
   * @param field  The field to write; limited to 16 bits.
   * @param value  The {@link Boolean} to write.
   */
  public static void writeBooleanObject(Parcel parcel, int field,
      Boolean value, boolean useNull) {
    if (value == null) {
      if (useNull) {
        writeHeader(parcel, field, 0);
      }
      return;
    }

    writeHeader(parcel, field, 4);
    parcel.writeInt(value ? 1 : 0);
  }

  /**
   * Write a {@link android.os.Bundle} into the given {@link Parcel}.
   *
   * @param parcel The {@link Parcel} to write to.
   * @param field  The field to write; limited to 16 bits.
   * @param bundle The {@link android.os.Bundle} to write.
   */
  public static void writeBundle(Parcel parcel, int field,
      Bundle bundle, boolean useNull) {
    if (bundle == null) {
      if (useNull) {
        writeHeader(parcel, field, 0);
      }
      return;
    }

    int offset = beginVariableHeader(parcel, field);
    parcel.writeBundle(bundle);
    finishVariableHeader(parcel, offset);
  }

  /**
   * Write a {@code byte[]} into the given {@link Parcel}.
   *
   * @param parcel The {@link Parcel} to write to.
   * @param field  The field to write; limited to 16 bits.
   * @param bytes  The {@code byte[]} to write.
   */
  public static void writeByteArray(Parcel parcel, int field,
      byte[] bytes, boolean useNull) {
    if (bytes == null) {
      if (useNull) {
        writeHeader(parcel, field, 0);
      }
      return;
    }

    int offset = beginVariableHeader(parcel, field);
    parcel.writeByteArray(bytes);
    finishVariableHeader(parcel, offset);
  }

  /**
   * Write a {@link Double} into the given {@link Parcel}.
   *
   * @param parcel The {@link Parcel} to write to.
   * @param field  The field to write; limited to 16 bits.
   * @param value  The {@link Double} to write.
   */
  public static void writeDoubleObject(Parcel parcel, int field,
      Double value, boolean useNull) {
    if (value == null) {
      if (useNull) {
        writeHeader(parcel, field, 0);
      }
      return;
    }

    // The fixed length is 8 bytes for double and long, and 4 bytes for int, float and boolean.
    writeHeader(parcel, field, 8);
    parcel.writeDouble(value);
  }

  /**
   * Write a float value into the given {@link Parcel}.
   *
   * @param parcel The {@link Parcel} to write to.
   * @param field  The field to write; limited to 16 bits.
   * @param value  The float value to write.
   */
  public static void writeFloat(Parcel parcel, int field, float value) {
    writeHeader(parcel, field, 4);
    parcel.writeFloat(value);
  }

  /**
   * Write a {@link Float} into the given {@link Parcel}.
   *
   * @param parcel The {@link Parcel} to write to.
   * @param field  The field to write; limited to 16 bits.
   * @param value  The {@link Float} to write.
   */
  public static void writeFloatObject(Parcel parcel, int field,
      Float value, boolean useNull) {
    if (value == null) {
      if (useNull) {
        writeHeader(parcel, field, 0);
      }
      return;
    }

    writeHeader(parcel, field, 4);
    parcel.writeFloat(value);
  }

  /**
   * Write an {@link android.os.IBinder} into the given {@link Parcel}.
   *
   * @param parcel The {@link Parcel} to write to.
   * @param field  The field to write; limited to 16 bits.
   * @param binder The {@link android.os.IBinder} to write.
   */
  public static void writeBinder(Parcel parcel, int field,
      IBinder binder, boolean useNull) {
    if (binder == null) {
      if (useNull) {
        writeHeader(parcel, field, 0);
      }
      return;
    }

    int offset = beginVariableHeader(parcel, field);
    parcel.writeStrongBinder(binder);
    finishVariableHeader(parcel, offset);
  }

  /**
   * Write an int value into the given {@link Parcel}.
   *
   * @param parcel The {@link Parcel} to write to.
   * @param field  The field to write; limited to 16 bits.
   * @param value  The int value to write.
   */
  public static void writeInt(Parcel parcel, int field, int value) {
    writeHeader(parcel, field, 4);
    parcel.writeInt(value);
  }

  /**
   * Write an {@code int[]} into the given {@link Parcel}.
   *
   * @param parcel The {@link Parcel} to write to.
   * @param field  The field to write; limited to 16 bits.
   * @param ints   The {@code int[]} to write.
   */
  public static void writeIntArray(Parcel parcel, int field,
      int[] ints, boolean useNull) {
    if (ints == null) {
      if (useNull) {
        writeHeader(parcel, field, 0);
      }
      return;
    }

    int offset = beginVariableHeader(parcel, field);
    parcel.writeIntArray(ints);
    finishVariableHeader(parcel, offset);
  }

  /**
   * Write a list of {@link Integer}s into the given {@link Parcel}.
   *
   * @param parcel   The {@link Parcel} to write to.
   * @param field    The field to write; limited to 16 bits.
   * @param integers The list of {@link Integer}s to write.
   */
  public static void writeIntegerList(Parcel parcel, int field,
      List<Integer> integers, boolean useNull) {
    if (integers == null) {
      if (useNull) {
        writeHeader(parcel, field, 0);
      }
      return;
    }

    int offset = beginVariableHeader(parcel, field);
    // The count is written first, then each value. A null element throws NullPointerException when
    // unboxed.
    int size = integers.size();
    parcel.writeInt(size);
    for (int i = 0; i < size; i++) {
      parcel.writeInt(integers.get(i));
    }
    finishVariableHeader(parcel, offset);
  }

  /**
   * Write a long value into the given {@link Parcel}.
   *
   * @param parcel The {@link Parcel} to write to.
   * @param field  The field to write; limited to 16 bits.
   * @param value  The long value to write.
   */
  public static void writeLong(Parcel parcel, int field, long value) {
    writeHeader(parcel, field, 8);
    parcel.writeLong(value);
  }

  /**
   * Write a {@link Long} into the given {@link Parcel}.
   *
   * @param parcel The {@link Parcel} to write to.
   * @param field  The field to write; limited to 16 bits.
   * @param value  The {@link Long} to write.
   */
  public static void writeLongObject(Parcel parcel, int field,
      Long value, boolean useNull) {
    if (value == null) {
      if (useNull) {
        writeHeader(parcel, field, 0);
      }
      return;
    }

    writeHeader(parcel, field, 8);
    parcel.writeLong(value);
  }

  /**
   * Write a {@link Parcelable} into the given {@link Parcel}.
   *
   * @param parcel     The {@link Parcel} to write to.
   * @param field      The field to write; limited to 16 bits.
   * @param parcelable The {@link Parcelable} to write.
   * @param flags      Additional flags used when writing the {@link Parcelable}.
   */
  public static void writeParcelable(Parcel parcel, int field,
      Parcelable parcelable, int flags, boolean useNull) {
    if (parcelable == null) {
      if (useNull) {
        writeHeader(parcel, field, 0);
      }
      return;
    }

    int offset = beginVariableHeader(parcel, field);
    parcelable.writeToParcel(parcel, flags);
    finishVariableHeader(parcel, offset);
  }

  /**
   * Write a {@link String} into the given {@link Parcel}.
   *
   * @param parcel The {@link Parcel} to write to.
   * @param field  The field to write; limited to 16 bits.
   * @param value  The {@link String} to write.
   */
  public static void writeString(Parcel parcel, int field,
      String value, boolean useNull) {
    if (value == null) {
      if (useNull) {
        writeHeader(parcel, field, 0);
      }
      return;
    }

    int offset = beginVariableHeader(parcel, field);
    parcel.writeString(value);
    finishVariableHeader(parcel, offset);
  }

  /**
   * Write a {@link String} array into the given {@link Parcel}.
   *
   * @param parcel  The {@link Parcel} to write to.
   * @param field   The field to write; limited to 16 bits.
   * @param strings The array of {@link String}s to write.
   */
  public static void writeStringArray(Parcel parcel, int field,
      String[] strings, boolean useNull) {
    if (strings == null) {
      if (useNull) {
        writeHeader(parcel, field, 0);
      }
      return;
    }

    int offset = beginVariableHeader(parcel, field);
    parcel.writeStringArray(strings);
    finishVariableHeader(parcel, offset);
  }

  /**
   * Write a {@link String} {@link List} into the given {@link Parcel}.
   *
   * @param parcel  The {@link Parcel} to write to.
   * @param field   The field to write; limited to 16 bits.
   * @param strings The list of {@link String}s to write.
   */
  public static void writeStringList(Parcel parcel, int field,
      List<String> strings, boolean useNull) {
    if (strings == null) {
      if (useNull) {
        writeHeader(parcel, field, 0);
      }
      return;
    }

    int offset = beginVariableHeader(parcel, field);
    parcel.writeStringList(strings);
    finishVariableHeader(parcel, offset);
  }

  /**
   * Write a {@link Parcelable} array into the given {@link Parcel}.
   *
   * @param parcel      The {@link Parcel} to write to.
   * @param field       The field to write; limited to 16 bits.
   * @param parcelables The array of {@link Parcelable}s to write.
   * @param flags       Additional flags used when writing the {@link Parcelable}s.
   */
  public static void writeParcelableArray(Parcel parcel, int field,
      Parcelable[] parcelables, int flags, boolean useNull) {
    if (parcelables == null) {
      if (useNull) {
        writeHeader(parcel, field, 0);
      }
      return;
    }

    int offset = beginVariableHeader(parcel, field);
    int length = parcelables.length;
    parcel.writeInt(length);
    // Each slot holds 0 for a null element, or a length prefix followed by the element written by
    // writeNestedParcelable.
    for (int i = 0; i < length; i++) {
      Parcelable parcelable = parcelables[i];
      if (parcelable == null) {
        parcel.writeInt(0);
      } else {
        writeNestedParcelable(parcel, parcelable, flags);
      }
    }
    finishVariableHeader(parcel, offset);
  }

  /**
   * Write a {@link Parcelable} {@link List} into the given {@link Parcel}.
   *
   * @param parcel      The {@link Parcel} to write to.
   * @param field       The field to write; limited to 16 bits.
   * @param parcelables The list of {@link Parcelable}s to write.
   */
  public static void writeParcelableList(Parcel parcel, int field,
      List<? extends Parcelable> parcelables, boolean useNull) {
    if (parcelables == null) {
      if (useNull) {
        writeHeader(parcel, field, 0);
      }
      return;
    }

    int offset = beginVariableHeader(parcel, field);
    int length = parcelables.size();
    parcel.writeInt(length);
    for (int i = 0; i < length; i++) {
      Parcelable parcelable = parcelables.get(i);
      if (parcelable == null) {
        parcel.writeInt(0);
      } else {
        // List elements are always written with flags 0, since this method takes no flags
        // argument.
        writeNestedParcelable(parcel, parcelable, 0);
      }
    }
    finishVariableHeader(parcel, offset);
  }

  /**
   * The header word puts the field number in the low 16 bits and 0xFFFF in the high 16 bits,
   * marking a variable length. The next int is a placeholder for that length. The return value is
   * the position where the payload starts.
   */
  private static int beginVariableHeader(Parcel parcel, int field) {
    parcel.writeInt(field | 0xFFFF0000);
    parcel.writeInt(0);
    return parcel.dataPosition();
  }

  /**
   * This moves back to the placeholder 4 bytes before startOffset, writes the payload size, and
   * restores the position. For example, with startOffset 100 and end 124, 24 is written at 96.
   */
  private static void finishVariableHeader(Parcel parcel, int startOffset) {
    int end = parcel.dataPosition();
    parcel.setDataPosition(startOffset - 4);
    parcel.writeInt(end - startOffset);
    parcel.setDataPosition(end);
  }

  /**
   * The length goes in the high 16 bits and the field in the low 16 bits. For example, field 3
   * with length 4 gives 0x00040003. A field above 0xFFFF would overwrite the length bits.
   */
  private static void writeHeader(Parcel parcel, int field, int len) {
    parcel.writeInt(field | (len << 16));
  }

  /**
   * The int 1 is a placeholder that is overwritten with the element's byte size. For example, a
   * 12-byte element leaves 12 followed by its bytes.
   */
  private static void writeNestedParcelable(Parcel headerParcel,
      Parcelable parcelable, int flags) {
    int startOffset = headerParcel.dataPosition();
    headerParcel.writeInt(1);
    int end = headerParcel.dataPosition();
    parcelable.writeToParcel(headerParcel, flags);
    int last = headerParcel.dataPosition();
    headerParcel.setDataPosition(startOffset);
    headerParcel.writeInt(last - end);
    headerParcel.setDataPosition(last);
  }

}
