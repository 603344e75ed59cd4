/*
 * Server stand-in, order part: submit (cart, VIP, restock), order lists,
 * details, state changes with their logs, seller edits, delete, reviews.
 */
package standin.server;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static standin.server.StandInServer.*;

final class OrderApi {
    private final StandInServer s;

    /** State changes the app asks for: from -> to. */
    private static final int[][] MOVES = {{1, 2}, {2, 3}, {3, 4}, {8, 9}, {9, 10}, {11, 12}, {12, 13}, {13, 14}};

    OrderApi(StandInServer s) {
        this.s = s;
        s.route("order/submitOrder", this::submitOrder);
        s.route("order/findNewOrderList", this::orderList);
        s.route("order/findNewOrderDetailList", this::orderDetail);
        s.route("order/delOrder", this::delOrder);
        s.route("order/payOrder", this::payOrder);
        s.route("msg/editOrder", this::editOrder);
        s.route("msg/orderLogs", this::orderLogs);
        s.route("order/saveEvaluaction", this::saveEvaluation);
    }

    /** The orders of a number (the last 14 characters of id): only bid's if bid is one of its shops, else all. */
    private List<Order> find(String id, String bid) {
        String no = orderNo(id);
        List<Order> l = new ArrayList<>();
        for (Order o : s.orders) if (!o.deleted && o.no.equals(no)) l.add(o);
        if (l.stream().anyMatch(o -> o.bid.equals(bid))) l.removeIf(o -> !o.bid.equals(bid));
        return l;
    }

    private static String prefix(String id) {
        return id.length() > 14 ? id.substring(0, id.length() - 14) : "";
    }

    /**
     * Lines: goodsId, goodsNum, types, states (1 = this shop's freight is charged). One order per shop under one
     * number. salePrice is worked out as the submitting screen does: VIP (all types 4) by VIPClearingActivity's rule,
     * otherwise CartActivity's (goods total plus each charged shop's freight once; restock lines carry no freight).
     */
    private Map<String, Object> submitOrder(Req r) {
        User u = s.user(r.s("userId"));
        if (u == null) return fail("请先登录");
        List<String> ids = r.list("goodsId"), nums = r.list("goodsNum"), types = r.list("types"), states = r.list("states");
        if (ids.isEmpty() || nums.size() != ids.size() || types.size() != ids.size() || states.size() != ids.size())
            return fail("请选择商品");
        int pay = r.i("payType");
        if (pay != 1 && pay != 2) return fail("请选择支付方式");
        Map<Shop, List<Line>> byShop = new LinkedHashMap<>();
        Set<Shop> charged = new HashSet<>();
        double goods = 0, freight = 0;
        boolean vip = true;
        for (int i = 0; i < ids.size(); i++) {
            Item it = s.items.get(ids.get(i));
            Shop sh = it == null ? null : s.shops.get(it.shopId);
            if (sh == null || sh.kind == 2 || sh.kind == 5 || !sh.items.contains(it) && !sh.actions.contains(it))
                return fail("商品不存在");
            Line l = new Line();
            l.item = it;
            l.num = Integer.parseInt(nums.get(i));
            l.type = Integer.parseInt(types.get(i));
            l.price = it.parts == null && it.hot != 0 ? it.hot : it.price;
            if (l.num <= 0) return fail("商品数量错误");
            goods += l.num * l.price;
            if (states.get(i).equals("1") && charged.add(sh)) freight += sh.freight;
            vip &= sh.kind == 3;
            byShop.computeIfAbsent(sh, k -> new ArrayList<>()).add(l);
        }
        double total = goods + freight;
        if (vip) {
            Shop sh = byShop.keySet().iterator().next();
            double sum = goods;
            if (sum >= sh.fullDiscount) sum = (sum * (sh.discount / 10)) / 10.0;
            total = goods >= sh.minMoney ? sum : sum + sh.freight;
        }
        String no = s.newOrderNo();
        for (Map.Entry<Shop, List<Line>> e : byShop.entrySet()) {
            Order o = s.newOrder(u.id, e.getKey(), no, false, e.getValue().get(0).type, pay, pay == 1 ? 1 : 8);
            o.lines.addAll(e.getValue());
            for (Line l : o.lines) {
                o.money += l.num * l.price;
                if (l.item.parts == null) l.item.sold += l.num;
                else for (int i = 0; i < l.item.parts.size(); i++) l.item.parts.get(i).sold += l.item.nums.get(i) * l.num;
            }
            o.money = round2(vip ? total : o.money + (charged.contains(e.getKey()) ? e.getKey().freight : 0));
        }
        String name = byShop.values().iterator().next().get(0).item.name + (ids.size() > 1 ? "等" : "");
        return ok(m("orderId", no, "salePrice", round2(total), "orderName", name));
    }

    /** orderType 1 my goods orders, 2 my service bookings, 3 goods orders of my shop, 4 bookings of my service shop. */
    private Map<String, Object> orderList(Req r) {
        String uid = r.s("userId");
        if (s.user(uid) == null) return fail("请先登录");
        int type = r.i("orderType");
        return ok(page(m(), "orderInfo", s.orders.stream().filter(o -> !o.deleted && o.service == (type % 2 == 0)
                        && (type <= 2 ? o.buyer.equals(uid) : s.shops.get(o.bid).owner.equals(uid))), o -> o.seq,
                r.s("orderTime"), o -> {
                    Shop sh = s.shops.get(o.bid);
                    return m("id", String.valueOf(o.seq), "createtime", o.time, "icon", s.icon(sh), "name", sh.name,
                            "state", o.state, "payType", o.payType, "bid", o.bid, "orderId", o.no,
                            "saleMoney", str(o.money));
                }));
    }

    private static int editState(Order o) {
        return o.state == 1 || o.state == 2 || o.state == 8 ? 0 : 1;
    }

    /** Goods orders and service bookings share this endpoint; a booking also gets serviceTitle/serviceContent. */
    private Map<String, Object> orderDetail(Req r) {
        List<Order> l = find(r.s("orderId"), r.s("bussId"));
        if (l.isEmpty()) return fail("订单不存在");
        Order o = l.get(0);
        Shop sh = s.shops.get(o.bid);
        User b = s.user(o.buyer);
        List<Object> rows = new ArrayList<>();
        for (Line ln : o.lines)
            rows.add(m("money", ln.price, "img", ln.item.img, "id", ln.item.id, "num", ln.num,
                    "type", ln.item.parts != null ? 1 : 0, "name", ln.item.name));
        Map<String, Object> data = m("phone", s.phone(sh), "orderType", o.type, "state", o.state,
                "fullDiscount", sh.fullDiscount, "discount", sh.discount, "saleMoney", o.money, "time", o.time,
                "minMoney", sh.minMoney, "editState", editState(o), "address", b.addr,
                "name", b.realname.isEmpty() ? b.name : b.realname, "freight", sh.freight, "payType", o.payType,
                "productInfo", rows);
        if (o.service) {
            data.put("serviceTitle", o.lines.get(0).item.name);
            data.put("serviceContent", o.lines.get(0).item.content);
        }
        return ok(data);
    }

    private Map<String, Object> delOrder(Req r) {
        List<Order> l = find(r.s("orderId"), r.s("bussId"));
        if (l.isEmpty()) return fail("订单不存在");
        Order o = l.get(0);
        if (o.state != 1 && o.state != 8 && o.state != 11) return fail("订单不能删除");
        o.deleted = true;
        return ok(null);
    }

    /** orderId = prefix + order number (prefix "0" for a whole cart order, else the shop's id). */
    private Map<String, Object> payOrder(Req r) {
        String id = r.s("orderId");
        List<Order> l = find(id, prefix(id));
        if (l.isEmpty()) return fail("订单不存在");
        int to = r.i("state");
        for (Order o : l) {
            boolean allowed = false;
            for (int[] mv : MOVES) allowed |= mv[0] == o.state && mv[1] == to;
            if (!allowed) return fail("订单状态已改变");
        }
        for (Order o : l) s.setState(o, to, STATE_LOG[to]);
        return ok(null);
    }

    /** The seller changes quantities, drops lines (delIds) and lowers the price by diffMoney. */
    private Map<String, Object> editOrder(Req r) {
        List<Order> l = find(r.s("orderId"), r.s("bussId"));
        if (l.isEmpty()) return fail("订单不存在");
        Order o = l.get(0);
        Shop sh = s.shops.get(o.bid);
        if (!sh.owner.equals(r.s("userId"))) return fail("无权修改");
        if (editState(o) != 0) return fail("订单已发货，不能修改");
        List<String> ids = r.list("goodsId"), nums = r.list("goodsNum");
        if (ids.isEmpty() || ids.size() != nums.size()) return fail("订单没有商品");
        List<Line> lines = new ArrayList<>();
        double sum = 0;
        for (int i = 0; i < ids.size(); i++) {
            Line ln = null;
            for (Line x : o.lines) if (x.item.id.equals(ids.get(i))) ln = x;
            if (ln == null) return fail("商品不存在");
            ln.num = Integer.parseInt(nums.get(i));
            lines.add(ln);
            sum += ln.price * ln.num;
        }
        o.lines.clear();
        o.lines.addAll(lines);
        if (o.type == 4 && sum >= sh.fullDiscount) sum = round2(sum * (sh.discount / 10) / 10);
        if (sum < sh.minMoney) sum += sh.freight;
        o.money = round2(round2(sum) - r.d("diffMoney"));
        o.logs.add(new String[]{"商家修改了订单，金额" + o.money + "元", s.now()});
        return ok(null);
    }

    private Map<String, Object> orderLogs(Req r) {
        List<Order> l = find(r.s("orderId"), r.s("bussId"));
        if (l.isEmpty()) return fail("订单不存在");
        List<Object> rows = new ArrayList<>();
        for (String[] log : l.get(0).logs) rows.add(m("soloOrderRemark", log[0], "soloDatetime", log[1]));
        return ok(m("orderLog", rows));
    }

    /** orderId = bussId + order number; a received goods order (4, 10) or a finished service (14) can be reviewed. */
    private Map<String, Object> saveEvaluation(Req r) {
        String id = r.s("orderId");
        List<Order> l = find(id, prefix(id));
        if (l.isEmpty()) return fail("订单不存在");
        for (Order o : l) {
            if (!o.buyer.equals(r.s("userId"))) return fail("无权评价");
            if (o.state != 4 && o.state != 10 && o.state != 14) return fail("订单不能评价");
        }
        if (r.s("content").isEmpty()) return fail("请输入评价内容");
        for (Order o : l) {
            Comment c = new Comment();
            c.seq = s.next();
            c.user = o.buyer;
            c.bid = o.bid;
            c.no = o.no;
            c.content = r.dec("content");
            c.score = r.i("score");
            c.time = s.now();
            c.title = o.lines.get(0).item.name + (o.lines.size() > 1 ? "等" : "");
            c.img = o.lines.get(0).item.img;
            s.comments.add(c);
            s.setState(o, 6, STATE_LOG[6]);
        }
        return ok(null);
    }
}
