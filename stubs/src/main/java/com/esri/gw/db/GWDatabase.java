// Stand-in for the gateway host's database: users and signed org entitlements kept in memory, filled by its creator.
package com.esri.gw.db;

import com.esri.gw.data.GWItemOrgEntitlementSignature;
import com.esri.gw.data.GWUser;
import com.esri.gw.data.GWUserLevel;
import com.esri.gw.data.GWUserRole;

import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.stream.Collectors;

public class GWDatabase {
    public final List<GWUser> users = new CopyOnWriteArrayList<GWUser>();
    public final List<GWItemOrgEntitlementSignature> orgEntitlementSignatures =
            new CopyOnWriteArrayList<GWItemOrgEntitlementSignature>();

    public GWItemOrgEntitlementSignature getItemOrgEntitlementsSignature(String itemId, String purchaserAccountId) {
        for (GWItemOrgEntitlementSignature signature : orgEntitlementSignatures) {
            if (signature.getItemId().equals(itemId) && signature.getPurchaserAccountId().equals(purchaserAccountId)) {
                return signature;
            }
        }
        return null;
    }

    /**
     * Users of an account that match every filter given (a null filter matches all), sorted by the
     * field named (username, fullName, email or created; username otherwise), from start, at most num.
     */
    public List<GWUser> getAccountUsers(String accountId, int start, int num, String sortField, boolean sortAscending,
            String username, String fullName, String email, String query, GWUserRole role, GWUserLevel level,
            Date createdFrom, Date createdTo) {
        Function<GWUser, String> key = "fullName".equals(sortField) ? GWUser::getFullName
                : "email".equals(sortField) ? GWUser::getEmail
                : "created".equals(sortField) ? user -> String.format("%020d", user.getCreated().getTime())
                : GWUser::getUsername;
        Comparator<GWUser> order = Comparator.comparing(key, Comparator.nullsFirst(Comparator.<String>naturalOrder()));
        return users.stream()
                .filter(user -> Objects.equals(user.getAccountId(), accountId))
                .filter(user -> username == null || username.equals(user.getUsername()))
                .filter(user -> fullName == null || fullName.equals(user.getFullName()))
                .filter(user -> email == null || email.equals(user.getEmail()))
                .filter(user -> query == null || contains(user.getUsername(), query) || contains(user.getFullName(), query)
                        || contains(user.getEmail(), query))
                .filter(user -> role == null || role == user.getRole())
                .filter(user -> level == null || level == user.getLevel())
                .filter(user -> createdFrom == null || !user.getCreated().before(createdFrom))
                .filter(user -> createdTo == null || !user.getCreated().after(createdTo))
                .sorted(sortAscending ? order : order.reversed())
                .skip(start)
                .limit(num)
                .collect(Collectors.toList());
    }

    private static boolean contains(String text, String query) {
        return text != null && text.toLowerCase().contains(query.toLowerCase());
    }
}
