/*
 * Immutable pair of an id and a display name, both required non-null, with equality, hashing and
 * the text form all using both fields. Two choices with the same id but different names are
 * therefore unequal.
 */
package id.saku.money;

import kotlin.jvm.internal.Intrinsics;

public final class WidgetChoice {
    private final String id;
    private final String name;

    public WidgetChoice(String id, String name) {
        Intrinsics.checkNotNullParameter(id, "id");
        Intrinsics.checkNotNullParameter(name, "name");
        this.id = id;
        this.name = name;
    }

    public final String getId() {
        return this.id;
    }

    public final String getName() {
        return this.name;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof WidgetChoice)) {
            return false;
        }
        WidgetChoice widgetChoice = (WidgetChoice) other;
        if (!Intrinsics.areEqual(this.id, widgetChoice.id)) {
            return false;
        }
        return Intrinsics.areEqual(this.name, widgetChoice.name);
    }

    @Override
    public int hashCode() {
        // Multiplies the id hash by 31 and adds the name hash; this stays consistent with equals
        // because both use the same two fields.
        return (this.id.hashCode() * 31) + this.name.hashCode();
    }

    @Override
    public String toString() {
        return "WidgetChoice(id=" + this.id + ", name=" + this.name + ")";
    }
}
