// Stand-in for the unserved Cloud Firestore library: an immutable query over the in-memory store.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Query {
    public enum Direction { ASCENDING, DESCENDING }

    private static final class Filter {
        final String field;
        final Object value;

        Filter(String field, Object value) {
            this.field = field;
            this.value = value;
        }
    }

    private static final class Order {
        final String field;
        final Direction direction;

        Order(String field, Direction direction) {
            this.field = field;
            this.direction = direction;
        }
    }

    final FirebaseFirestore firestore;
    final String path;
    private final List<Filter> filters;
    private final List<Order> orders;
    private final long limit;

    Query(FirebaseFirestore firestore, String path) {
        this(firestore, path, Collections.emptyList(), Collections.emptyList(), -1);
    }

    private Query(FirebaseFirestore firestore, String path, List<Filter> filters, List<Order> orders, long limit) {
        this.firestore = firestore;
        this.path = path;
        this.filters = filters;
        this.orders = orders;
        this.limit = limit;
    }

    public Query whereEqualTo(String field, Object value) {
        List<Filter> next = new ArrayList<>(filters);
        // Here 1 and 1.0 never match, because Objects.equals compares Long with Double; Firestore
        // treats equal numbers as equal.
        next.add(new Filter(field, FirebaseFirestore.normalise(value)));
        return new Query(firestore, path, Collections.unmodifiableList(next), orders, limit);
    }

    public Query orderBy(String field) {
        return orderBy(field, Direction.ASCENDING);
    }

    public Query orderBy(String field, Direction direction) {
        List<Order> next = new ArrayList<>(orders);
        next.add(new Order(field, direction));
        return new Query(firestore, path, filters, Collections.unmodifiableList(next), limit);
    }

    public Query limit(long n) {
        // A zero or negative n is accepted here, with a negative value meaning no limit; Firestore
        // throws IllegalArgumentException for n below 1.
        return new Query(firestore, path, filters, orders, n);
    }

    public Task<QuerySnapshot> get() {
        String prefix = path + "/";
        List<QueryDocumentSnapshot> docs = new ArrayList<>();
        synchronized (firestore.documents) {
            for (Map.Entry<String, Map<String, Object>> entry : firestore.documents.entrySet()) {
                String key = entry.getKey();
                if (key.startsWith(prefix) && key.indexOf('/', prefix.length()) < 0) {
                    docs.add(new QueryDocumentSnapshot(key.substring(prefix.length()), new HashMap<>(entry.getValue())));
                }
            }
        }
        docs.removeIf(doc -> !matches(doc.data));
        docs.sort(comparator());
        if (limit >= 0 && docs.size() > limit) {
            docs = docs.subList(0, (int) limit);
        }
        return Tasks.forResult(new QuerySnapshot(docs));
    }

    private boolean matches(Map<String, Object> data) {
        for (Filter filter : filters) {
            if (!data.containsKey(filter.field) || !Objects.equals(data.get(filter.field), filter.value)) {
                return false;
            }
        }
        for (Order order : orders) {
            if (!data.containsKey(order.field)) {
                return false;
            }
        }
        return true;
    }

    private Comparator<DocumentSnapshot> comparator() {
        Comparator<DocumentSnapshot> result = (x, y) -> 0;
        for (Order order : orders) {
            Comparator<DocumentSnapshot> byField = (x, y) -> compareValues(x.data.get(order.field), y.data.get(order.field));
            result = result.thenComparing(order.direction == Direction.DESCENDING ? byField.reversed() : byField);
        }
        // Ties are broken by document id, in the direction of the last orderBy.
        Comparator<DocumentSnapshot> byId = Comparator.comparing(doc -> doc.id);
        boolean descending = !orders.isEmpty() && orders.get(orders.size() - 1).direction == Direction.DESCENDING;
        return result.thenComparing(descending ? byId.reversed() : byId);
    }

    // Numbers by value, strings lexicographically; values of other types compare as equal.
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compareValues(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        // Firestore instead orders values of different types by a fixed type order.
        return a instanceof Comparable && a.getClass() == b.getClass() ? ((Comparable) a).compareTo(b) : 0;
    }
}
