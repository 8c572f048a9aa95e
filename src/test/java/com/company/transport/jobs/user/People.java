/*
 * Test fixtures that write members, vehicles and car bindings straight into the in-process server
 * store, plus two helpers for assertions. member, car and bind each take the store's lock and
 * insert a row. member and car return the id the new row received. A car id usually goes to bind
 * together with a user id from member. sent filters the server's recorded requests, and cell finds
 * a text view by its exact text.
 */
package com.company.transport.jobs.user;

import static com.company.transport.TestApp.server;


import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import backend.Json;
import backend.Store;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/** Setup for the people / vehicle / fleet jobs: members, vehicles and bindings put straight into the replacement's tables. */
final class People {
    private People() {}

    /** A registered user who is a member of the company; returns the user id. */
    static int member(int companyId, String mobile, String name, int relation, Integer... roles) {
        // Creates the login user, then sets licenseState and companyState to 3 and the company id
        // on the store's user object. It then adds the companyUsers row holding relation and
        // roles. List.of rejects null elements, so no role may be null.
        Store store = server().store();
        synchronized (store) {
            int id = server().createUser(mobile, "abc123");
            Store.User u = store.users.get(id);
            u.username = name;
            u.licenseState = 3;
            u.companyId = companyId;
            u.companyState = 3;
            store.table("companyUsers").add(Json.obj("companyId", companyId, "userId", id, "relation", relation,
                    "roleVos", Json.arr(List.of(roles))));
            return id;
        }
    }

    /**
     * Counts the companyUsers rows for the company. A row without companyId reads as -1 and so
     * never matches a real company id.
     */
    static int memberCount(int companyId) {
        synchronized (server().store()) {
            return server().store().table("companyUsers").count(m -> Json.integer(m, "companyId", -1) == companyId);
        }
    }

    /** A certified company vehicle (type 001 厢式货车, category 201); returns its id. */
    static long car(int companyId, int ownerId, String mark, int relation) {
        Store store = server().store();
        synchronized (store) {
            JsonObject car = store.table("vehicles").add(Json.obj("companyId", companyId, "userId", ownerId, "mark", mark,
                    "type", "001", "transportationType", "厢式货车", "category", "201", "transportationCategory", "2轴-4.2米厢车",
                    "transportationIcon", "", "load", new BigDecimal("8.5"), "licenseState", 3, "relation", relation,
                    "holder", "", "peripheralData", "", "licenseVos", new JsonArray()));
            return (long) Json.num(car, "id", 0);
        }
    }

    /**
     * isDefault 1 marks the member's default car, and callers pass 0 for the others.
     */
    static void bind(int companyId, int userId, long carId, int isDefault) {
        Store store = server().store();
        synchronized (store) {
            store.table("carBindings").add(Json.obj("userId", userId, "transportationId", carId, "companyId", companyId,
                    "isDefault", isDefault, "subordinateType", 2));
        }
    }

    /** The requests received on a path ending so, as "METHOD path?query body". */
    static List<String> sent(String pathEnd) {
        List<String> out = new ArrayList<>();
        // Matches any recorded path that contains the fragment, not only paths ending with it, and
        // keeps the server's order. An empty list means nothing matched.
        server().requests().forEach(r -> {
            if (r.path().endsWith(pathEnd) || r.path().contains(pathEnd)) out.add(r.method() + " " + r.path() + "?" + r.query() + " " + r.body());
        });
        return out;
    }

    /** The cell with this text among the view's descendants. */
    static TextView cell(View root, String text) {
        // Searches depth-first in pre-order: the root is checked before its children, and the
        // first match wins. null means no view in the tree has exactly this text.
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) return (TextView) root;
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                TextView t = cell(g.getChildAt(i), text);
                if (t != null) return t;
            }
        }
        return null;
    }
}
