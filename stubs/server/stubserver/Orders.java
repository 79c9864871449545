// Stand-in for the app's server: storage orders (Fun=so): StorageSo opens an order, StoragePayment reports
// it. No payment service stands behind it, so an order stays unpaid unless a test's own
// POST /admin/pay order=<SoNbr> marks it paid (that adds its space to the member's storage).
package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Orders live in memory, keyed by SoNbr. StorageSo sets the amount to Qty times Price at two
 * decimals and adds a random check code. StoragePayment needs both and an amount within a cent,
 * and only reports the paid flag that pay sets; pay adds the storage just once.
 */
final class Orders {
    private static final class Order {
        String nbr, chk, member, item, currency, amount, payment = "", paymentInfo = "";
        int qty;
        boolean paid;
    }

    private final Sessions sessions;
    private final Members members;
    private final Map<String, Order> orders = new LinkedHashMap<>();

    Orders(Sessions sessions, Members members) {
        this.sessions = sessions;
        this.members = members;
    }

    synchronized String answer(String op, Map<String, String> p) {
        if (op.equals("StorageSo")) {
            String me = sessions.caller(p);
            if (me == null) return Members.KICKED;
            if (!members.exists(me)) return Members.fail("not logged in");
            Order o = new Order();
            o.item = p.getOrDefault("ItemCode", "").trim();
            o.qty = (int) Row.number(p.get("Qty"), 0);
            o.currency = p.getOrDefault("Currency", "");
            double price;
            try {
                price = Double.parseDouble(p.getOrDefault("Price", ""));
            } catch (NumberFormatException e) {
                price = -1;
            }
            if (o.item.isEmpty() || o.qty <= 0 || price < 0) return Members.fail("ItemCode, Qty or Price missing");
            // Numbers SO1, SO2, ... come from the map size, and nothing is ever removed, so they
            // stay unique.
            o.nbr = "SO" + (orders.size() + 1);
            o.chk = Devices.random(4);
            o.member = me;
            o.amount = String.format(Locale.ROOT, "%.2f", o.qty * price);
            orders.put(o.nbr, o);
            return Json.ret(1).put("SoNbr", o.nbr).put("SoChkCode", o.chk).put("SoAmount", o.amount).toString();
        }
        if (op.equals("StoragePayment")) {
            Order o = orders.get(p.getOrDefault("SoNbr", ""));
            if (o == null || !o.chk.equals(p.get("SoChkCode"))) return Members.fail("no such order");
            if (Math.abs(Row.number(cents(p.get("SoAmount")), -1) - Row.number(cents(o.amount), -2)) > 1) {
                return Members.fail("amount does not match the order");
            }
            o.payment = p.getOrDefault("Payment", "");
            o.paymentInfo = p.getOrDefault("PaymentInfo", "");
            return o.paid ? status(Json.ret(1), o).toString() : status(Json.ret(0), o).put("Msg", "unpaid").toString();
        }
        return Members.fail("unknown call Fun=so op=" + op);
    }

    /** Admin: POST /admin/pay order=<SoNbr> [gb=N, default Qty] marks it paid; GET /admin/pay lists the orders. */
    synchronized String pay(Map<String, String> p) {
        if (!p.containsKey("order")) {
            List<Json> list = new ArrayList<>();
            for (Order o : orders.values()) {
                list.add(status(Json.obj(), o).put("UserNbr", o.member).put("ItemCode", o.item).put("Qty", o.qty)
                        .put("Currency", o.currency).put("Payment", o.payment).put("PaymentInfo", o.paymentInfo));
            }
            return Json.ret(1).put("Orders", list).toString();
        }
        Order o = orders.get(p.get("order"));
        if (o == null) return Members.fail("no such order");
        if (!o.paid) {
            o.paid = true;
            members.addStorage(o.member, Row.number(p.get("gb"), o.qty));
        }
        return status(Json.ret(1), o).toString();
    }

    private static Json status(Json out, Order o) {
        return out.put("SoNbr", o.nbr).put("SoAmount", o.amount).put("Status", o.paid ? "PAID" : "UNPAID");
    }

    /** "12.5" -> "1250", so amounts compare without float noise. */
    private static String cents(String amount) {
        try {
            return String.valueOf(Math.round(Double.parseDouble(amount) * 100));
        } catch (Exception e) {
            return "";
        }
    }
}
