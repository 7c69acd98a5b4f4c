// Stand-in for Realm's queries (io.realm), see Realm.java: conditions on fields read by name.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Predicate;

public class RealmQuery<E> {
    private final Class<E> clazz;
    private final List<Predicate<Object>> conditions = new ArrayList<>();
    private Comparator<Object> order;

    RealmQuery(Class<E> clazz) {
        this.clazz = clazz;
    }

    public RealmQuery<E> equalTo(String field, String value) {
        return where(o -> Objects.equals(valueOf(o, field), value));
    }

    public RealmQuery<E> equalTo(String field, Boolean value) {
        return where(o -> Objects.equals(valueOf(o, field), value));
    }

    public RealmQuery<E> equalTo(String field, Integer value) {
        // Boxed types must match exactly, so a long field never equals an Integer here, while real
        // Realm compares any integer field by value.
        return where(o -> Objects.equals(valueOf(o, field), value));
    }

    public RealmQuery<E> greaterThanOrEqualTo(String field, float value) {
        return where(o -> ((Number) valueOf(o, field)).floatValue() >= value);
    }

    public RealmQuery<E> lessThan(String field, float value) {
        return where(o -> ((Number) valueOf(o, field)).floatValue() < value);
    }

    public RealmQuery<E> contains(String field, String value, Case casing) {
        return where(o -> {
            // A null field reads as the text null here, so a search for nul matches it; real Realm
            // matches no null field.
            String text = String.valueOf(valueOf(o, field));
            return casing == Case.INSENSITIVE
                    ? text.toLowerCase(Locale.ROOT).contains(value.toLowerCase(Locale.ROOT))
                    : text.contains(value);
        });
    }

    @SuppressWarnings("unchecked")
    public RealmQuery<E> sort(String field, Sort sort) {
        Comparator<Object> byField = Comparator.comparing(o -> (Comparable<Object>) valueOf(o, field));
        order = sort == Sort.DESCENDING ? byField.reversed() : byField;
        return this;
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(this);
    }

    public E findFirst() {
        List<E> rows = run();
        return rows.isEmpty() ? null : rows.get(0);
    }

    List<E> run() {
        List<E> rows = new ArrayList<>();
        for (Object o : Realm.objects) {
            if (clazz.isInstance(o) && conditions.stream().allMatch(c -> c.test(o))) rows.add(clazz.cast(o));
        }
        if (order != null) rows.sort(order);
        return rows;
    }

    private RealmQuery<E> where(Predicate<Object> condition) {
        conditions.add(condition);
        return this;
    }

    private static Object valueOf(Object o, String field) {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(field);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException("No field '" + field + "' in " + o.getClass().getSimpleName());
    }
}
