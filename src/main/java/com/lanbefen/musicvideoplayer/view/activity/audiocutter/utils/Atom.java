/*
 * Builds a tree of length-prefixed records, each tagged with a four-character type and holding
 * either raw data or child records, and serializes it to big-endian bytes. A non-negative version
 * adds a header of one version byte and three flag bytes. setData and addChild keep size current
 * through updateSize. A parent sums its children's sizes only when it changes, so a child should
 * be complete before it is added. findChild walks the tree by a dotted type path.
 */
package com.lanbefen.musicvideoplayer.view.activity.audiocutter.utils;

public class Atom {
    public byte[] data;
    public Atom[] children;
    /**
     * 8 is the plain header: four size bytes plus four type bytes.
     */
    public int size = 8;
    public final int type;
    /**
     * -1 marks a header without version and flags; any value from 0 to 127 adds four header bytes.
     */
    public final byte version;
    public final int flags;

    public Atom(String type) {
        this.type = fourCcToInt(type);
        this.data = null;
        this.children = null;
        this.version = (byte) -1;
        this.flags = 0;
    }

    public Atom(String type, byte version, int flags) {
        // 12 is the 8-byte header plus one version byte and three flag bytes.
        this.size = 12;
        this.type = fourCcToInt(type);
        this.data = null;
        this.children = null;
        this.version = version;
        this.flags = flags;
    }

    /**
     * Data and children are exclusive, so this returns false once any child has been added.
     */
    public boolean setData(byte[] data) {
        if (this.children == null) {
            this.data = data;
            this.updateSize();
            return true;
        } else {
            return false;
        }
    }

    public boolean addChild(Atom child) {
        if (this.data == null) {
            // The array grows by one on each add, and the existing children are copied each time.
            Atom[] newChildren = new Atom[this.children != null ? this.children.length + 1 : 1];
            if (this.children != null) {
                System.arraycopy(this.children, 0, newChildren, 0, this.children.length);
            }

            newChildren[newChildren.length - 1] = child;
            this.children = newChildren;
            this.updateSize();
            return true;
        } else {
            return false;
        }
    }

    public final void updateSize() {
        // Example: a versioned atom with children of 16 and 20 bytes gets size 12 + 16 + 20 = 48.
        this.size = this.version >= 0 ? 12 : 8;
        if (this.data != null) {
            this.size += this.data.length;
        } else if (this.children != null) {
            Atom[] childArray;
            int count = (childArray = this.children).length;

            for (int i = 0; i < count; ++i) {
                Atom child = childArray[i];
                this.size += child.size;
            }
        }

    }

    public byte[] toBytes() {
        // The buffer length comes from the cached size, so that size must match the bytes written
        // below.
        byte[] out = new byte[this.size];
        int index = 0;
        out[index++] = (byte) (this.size >> 24 & 255);
        out[index++] = (byte) (this.size >> 16 & 255);
        out[index++] = (byte) (this.size >> 8 & 255);
        out[index++] = (byte) (this.size >> 0 & 255);
        out[index++] = (byte) (this.type >> 24 & 255);
        out[index++] = (byte) (this.type >> 16 & 255);
        out[index++] = (byte) (this.type >> 8 & 255);
        out[index++] = (byte) (this.type >> 0 & 255);
        byte[] childBytes;
        if (this.version >= 0) {
            out[index++] = this.version;
            // Only the low 24 bits of flags fit after the version byte, so the top byte is
            // dropped.
            out[index++] = (byte) (this.flags >> 16 & 255);
            out[index++] = (byte) (this.flags >> 8 & 255);
            out[index++] = (byte) (this.flags >> 0 & 255);
        }

        // With neither data nor children, only the header is written.
        if (this.data != null) {
            System.arraycopy(this.data, 0, out, index, this.data.length);
        } else if (this.children != null) {
            Atom[] childArray;
            int count = (childArray = this.children).length;

            for (int i = 0; i < count; ++i) {
                Atom child = childArray[i];
                // Each child serializes recursively into its own array, which is then copied at
                // the running offset.
                childBytes = child.toBytes();
                System.arraycopy(childBytes, 0, out, index, childBytes.length);
                index += childBytes.length;
            }
        }

        return out;
    }

    // Looks up a descendant by a dotted path of four-character types, e.g. "moov.trak".
    public Atom findChild(String type) {
        if (this.children == null) {
            return null;
        } else {
            // The limit of 2 splits at the first dot only, so "moov.trak.mdia" yields "moov" and
            // "trak.mdia", and the remainder is resolved inside the matching child.
            String[] parts = type.split("\\.", 2);
            Atom[] childArray = this.children;
            int count = this.children.length;

            for (int i = 0; i < count; ++i) {
                Atom child = childArray[i];
                String childType = "" + (char) (byte) (child.type >> 24 & 255)
                        + (char) (byte) (child.type >> 16 & 255)
                        + (char) (byte) (child.type >> 8 & 255)
                        + (char) (byte) (child.type & 255);
                if (childType.equals(parts[0])) {
                    // The search descends only into the first child whose type matches. Later
                    // siblings of the same type are never reached.
                    return parts.length == 1 ? child : child.findChild(parts[1]);
                }
            }

            return null;
        }
    }

    // Packs the first four characters into an int, one byte each.
    public final int fourCcToInt(String s) {
        // Example: "moov" packs to 0x6D6F6F76. A string shorter than four characters throws
        // StringIndexOutOfBoundsException, and any characters after the fourth are ignored.
        return (byte) s.charAt(0) << 24 | (byte) s.charAt(1) << 16 | (byte) s.charAt(2) << 8 | (byte) s.charAt(3);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        byte[] array = this.toBytes();

        for (int i = 0; i < array.length; ++i) {
            // Prints eight bytes per line, each as 0xNN, separated by commas. A space follows each
            // comma except the one that ends a line, and a final newline closes the output.
            if (i % 8 == 0 && i > 0) {
                builder.append("\n");
            }

            builder.append(String.format("0x%02X", array[i]));
            if (i < array.length - 1) {
                builder.append(",");
                if (i % 8 < 7) {
                    builder.append(" ");
                }
            }
        }

        builder.append("\n");
        return builder.toString();
    }
}
