/*
 * Server stand-in, service, VIP and restock part: a service shop's services, adding and editing
 * services, booking one, the VIP shop page, suppliers and their goods. (VIP and restock orders go to OrderApi.)
 */
package standin.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static standin.server.StandInServer.*;

final class ServiceApi {
    private final StandInServer s;

    ServiceApi(StandInServer s) {
        this.s = s;
        s.route("service/addService", this::addService);
        s.route("ser/updateService", this::updateService);
        s.route("order/addSerOrder", this::addSerOrder);
        s.route("vip/findShopInfo", this::findShopInfo);
        s.route("suppliers/suppliersList", this::suppliersList);
        s.route("suppliers/suppliersOne", this::suppliersOne);
    }

    /** shopPage.htm with type=2: a service shop's services (cursor serachDate) and its header. */
    static Map<String, Object> servicePage(StandInServer s, Req r) {
        Shop sh = s.shop(r.s("proShopId"), 2);
        if (sh == null) return fail("店铺不存在");
        Map<String, Object> data = m("shopAddress", s.addr(sh), "shopName", sh.name, "isMsg", s.msg(r.s("userId")),
                "shopPhone", s.phone(sh));
        return ok(page(data, "serviceInfo", sh.items.stream(), v -> v.seq, r.s("serachDate"),
                v -> m("serId", v.id, "proImg", v.img, "serTitle", v.name, "serContent", v.content,
                        "serPrice", str(v.price))));
    }

    /** The app sends the price as "parice" and the picture as "formFile". */
    private Map<String, Object> addService(Req r) {
        Shop sh = s.shop(r.s("bussId"), 2);
        if (sh == null) return fail("服务店铺不存在");
        if (!sh.owner.equals(r.s("userId"))) return fail("无权添加");
        if (r.s("serviceName").isEmpty()) return fail("请输入服务名称");
        String img = s.upload(r, "formFile");
        s.newItem(sh, r.s("serviceName"), r.d("parice"), 0, img == null ? "" : img).content = r.s("serviceContent");
        return ok(null);
    }

    private Map<String, Object> updateService(Req r) {
        Item v = s.items.get(r.s("sid"));
        Shop sh = v == null ? null : s.shop(v.shopId, 2);
        if (sh == null || !sh.items.contains(v)) return fail("服务不存在");
        if (r.s("title").isEmpty()) return fail("请输入服务名称");
        v.price = r.d("price");
        v.name = r.s("title");
        v.content = r.s("content");
        String img = s.upload(r, "file");
        if (img != null) v.img = img;
        return ok(null);
    }

    /** A booking: a service order in state 11 (waiting for the provider), paid on the spot. */
    private Map<String, Object> addSerOrder(Req r) {
        User u = s.user(r.s("userId"));
        if (u == null) return fail("请先登录");
        Item v = s.items.get(r.dec("serviceId"));
        Shop sh = v == null ? null : s.shop(v.shopId, 2);
        if (sh == null || !sh.items.contains(v)) return fail("服务不存在");
        Order o = s.newOrder(u.id, sh, s.newOrderNo(), true, 0, 2, 11);
        Line l = new Line();
        l.item = v;
        l.num = 1;
        l.price = v.price;
        o.lines.add(l);
        o.money = v.price;
        return ok(null);
    }

    /** shopDiscount in tenths of 折 (85 = 8.5折); isMsg 0, since no user is sent. */
    private Map<String, Object> findShopInfo(Req r) {
        Shop sh = s.shop(r.s("shopId"), 3);
        if (sh == null) return fail("店铺不存在");
        List<Object> rows = new ArrayList<>();
        for (Item g : sh.items) rows.add(m("proId", g.id, "proName", g.name, "proMoney", g.price, "proImg", g.img));
        return ok(m("goodsInfo", rows, "shopFreight", sh.freight, "shopDiscount", sh.discount,
                "shopMinMoney", sh.minMoney, "shopFullDiscount", sh.fullDiscount, "shopName", sh.name,
                "shopPhone", sh.phone, "isMsg", 0));
    }

    private Map<String, Object> suppliersList(Req r) {
        List<Object> rows = new ArrayList<>();
        for (Shop sh : s.shops.values())
            if (sh.kind == 4) rows.add(m("sellerIcon", sh.icon, "sellerId", sh.id, "superId", sh.id, "sellerName", sh.name));
        return ok(m("supplier", rows));
    }

    /** A supplier's goods, search text raw, cursor serachDate; buinId is the supplier's id. */
    private Map<String, Object> suppliersOne(Req r) {
        Shop sh = s.shop(r.s("supplierId"), 4);
        if (sh == null) return fail("供应商不存在");
        String text = r.s("serachText");
        Map<String, Object> data = m("buinId", sh.id, "sellerIcon", sh.icon, "realname", sh.name);
        return ok(page(data, "goodsInfo", sh.items.stream().filter(g -> g.name.contains(text)), g -> g.seq,
                r.s("serachDate"), g -> m("proId", g.id, "proName", g.name, "proMoney", str(g.price), "proImg", g.img)));
    }
}
