/*
 * Server stand-in, shop part: shop page, its comments, promotions and goods search, favourites, phone-call
 * records, shop edit and location, the product catalogue, adding and editing goods, promotions, sales, deletes.
 */
package standin.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static standin.server.StandInServer.*;

final class ShopApi {
    private final StandInServer s;

    ShopApi(StandInServer s) {
        this.s = s;
        s.route("shop/shopPage", this::shopPage);
        s.route("shop/changeBtnValue", this::changeBtnValue);
        s.route("shop/serachProduct", this::searchProduct);
        s.route("user/addCollection", this::addCollection);
        s.route("default/savePhoneRecord", this::savePhoneRecord);
        s.route("shop/updateShop", this::updateShop);
        s.route("shop/saveLonLat", this::saveLonLat);
        s.route("product/findProductList", this::findProductList);
        s.route("format/findFormatList", this::findFormatList);
        s.route("promotion/promotionOne", this::promotionOne);
        s.route("shop/soldProduct", this::soldProduct);
        s.route("shop/updateProSold", this::updateProSold);
        s.route("product/addProduct", this::addProduct);
        s.route("shop/addActivity", this::addActivity);
        s.route("del/delOld", this::delOld);
    }

    private static Map<String, Object> goodsRow(Item g) {
        return m("proId", g.id, "proImg", g.img, "proName", g.name, "proSpbfName", g.spec, "proMoney", str(g.price),
                "proDiscountPrice", str(g.hot), "proSellNum", String.valueOf(g.sold));
    }

    /** type 1: a shop's goods (search text, cursor serachDate) with its header; type 2: a service shop (ServiceApi). */
    private Map<String, Object> shopPage(Req r) {
        if (r.s("type").equals("2")) return ServiceApi.servicePage(s, r);
        Shop sh = s.shop(r.s("proShopId"), 1);
        if (sh == null) return fail("店铺不存在");
        String text = r.dec("serachText");
        double score = s.comments.stream().filter(c -> c.bid.equals(sh.id)).mapToInt(c -> c.score).average().orElse(0);
        Map<String, Object> data = m("shopScore", str(score), "shopAddress", s.addr(sh), "shopFreight", str(sh.freight),
                "shopMinMoney", str(sh.minMoney), "shopName", sh.name, "isMsg", s.msg(r.s("userId")),
                "shopPhone", s.phone(sh));
        return ok(page(data, "goodsInfo", sh.items.stream().filter(g -> g.name.contains(text)), g -> g.seq,
                r.s("serachDate"), ShopApi::goodsRow));
    }

    private Map<String, Object> searchProduct(Req r) {
        Shop sh = s.shop(r.s("productShopId"), 1);
        if (sh == null) return fail("店铺不存在");
        String text = r.dec("serachText");
        return ok(page(m(), "goodsInfo", sh.items.stream().filter(g -> g.name.contains(text)), g -> g.seq,
                r.s("serachDate"), ShopApi::goodsRow));
    }

    /** btnType 1: the shop's comments; 2: its promotions. */
    private Map<String, Object> changeBtnValue(Req r) {
        Shop sh = s.shop(r.s("shopId"), 1);
        if (sh == null) return fail("店铺不存在");
        if (r.s("btnType").equals("2"))
            return ok(page(m(), "actionInfo", sh.actions.stream(), a -> a.seq, r.s("serachDate"),
                    a -> m("actionName", a.name, "actionId", a.id, "actionImg", a.img, "actionPrice", str(a.price))));
        return ok(page(m(), "assessInfo", s.comments.stream().filter(c -> c.bid.equals(sh.id)), c -> c.seq,
                r.s("serachDate"), c -> m("assessContent", c.content, "assessTime", c.time, "assessImg", c.img,
                        "assessTitle", c.title, "assessName", s.user(c.user).name)));
    }

    /** The id tells a shop (favourite type 1) from a service shop (type 2). */
    private Map<String, Object> addCollection(Req r) {
        User u = s.user(r.s("userId"));
        if (u == null) return fail("请先登录");
        Shop sh = s.shops.get(r.s("addCollectId"));
        if (sh == null || sh.kind > 2) return fail("店铺不存在");
        for (Fav f : s.favs) if (f.user.equals(u.id) && f.shopId.equals(sh.id)) return fail("已收藏");
        Fav f = new Fav();
        f.seq = s.next();
        f.user = u.id;
        f.shopId = sh.id;
        f.type = sh.kind;
        s.favs.add(f);
        return ok(null);
    }

    private Map<String, Object> savePhoneRecord(Req r) {
        if (!s.shops.containsKey(r.s("shopId"))) return fail("店铺不存在");
        s.calls.add(new String[]{r.s("userId"), r.s("shopId"), r.s("type"), r.s("phoneNum"), s.now()});
        return ok(null);
    }

    /** bussType 1: shop name, freight and free-freight amount; 2: service shop name. Values are URL-encoded. */
    private Map<String, Object> updateShop(Req r) {
        Shop sh = s.shop(r.s("bussId"), r.s("bussType").equals("2") ? 2 : 1);
        if (sh == null) return fail("店铺不存在");
        if (!sh.owner.equals(r.s("userId"))) return fail("无权修改");
        if (r.dec("newName").isEmpty()) return fail("请输入店铺名");
        sh.name = r.dec("newName");
        if (sh.kind == 1) {
            sh.freight = Double.parseDouble(r.dec("delivery"));
            sh.minMoney = Double.parseDouble(r.dec("freePrice"));
        }
        return ok(null);
    }

    private Map<String, Object> saveLonLat(Req r) {
        Shop sh = s.shop(r.s("id"), r.s("type").equals("2") ? 2 : 1);
        if (sh == null) return fail("店铺不存在");
        sh.lon = Double.parseDouble(r.s("lon"));
        sh.lat = Double.parseDouble(r.s("lat"));
        return ok(null);
    }

    private Map<String, Object> findProductList(Req r) {
        List<Object> rows = new ArrayList<>();
        for (Shop p : s.shops.values())
            if (p.kind == 5 && p.name.contains(r.s("searchname"))) rows.add(m("spbaId", p.id, "spbaName", p.name));
        return ok(m("productInfo", rows));
    }

    private Map<String, Object> findFormatList(Req r) {
        Shop p = s.shop(r.s("spbaId"), 5);
        if (p == null) return fail("商品不存在");
        List<Object> rows = new ArrayList<>();
        for (Item f : p.items)
            rows.add(m("spbfMoneyIn", str(f.hot), "spbfMoney", str(f.price), "spbfId", f.id, "spbfName", f.name));
        return ok(m("baseFormat", rows));
    }

    private Map<String, Object> promotionOne(Req r) {
        Item a = s.items.get(r.s("promotionId"));
        if (a == null || a.parts == null) return fail("促销不存在");
        double orig = 0;
        List<Object> rows = new ArrayList<>();
        for (int i = 0; i < a.parts.size(); i++) {
            Item g = a.parts.get(i);
            orig += g.price * a.nums.get(i);
            rows.add(m("proId", g.id, "proMoney", str(g.price), "proImg", g.img, "proNum", String.valueOf(a.nums.get(i)),
                    "proName", g.name));
        }
        return ok(m("OriginalPrice", str(round2(orig)), "hotSalePrice", str(a.price), "actionGoods", rows));
    }

    /** The owner's shop, or null. */
    private Shop own(Req r) {
        Shop sh = s.shop(r.s("shopId"), 1);
        return sh != null && sh.owner.equals(r.s("userId")) ? sh : null;
    }

    /** Goods that have sold; the app sends its cursor as serachtText (selledTime stays empty). */
    private Map<String, Object> soldProduct(Req r) {
        Shop sh = own(r);
        if (sh == null) return fail("店铺不存在");
        String cursor = r.s("selledTime").isEmpty() ? r.s("serachtText") : r.s("selledTime");
        return ok(page(m(), "selledInfo", sh.items.stream().filter(g -> g.sold > 0), g -> g.seq, cursor,
                g -> m("proId", g.id, "proName", g.name, "proMoney", str(g.price), "proImg", g.img,
                        "proSellNum", String.valueOf(g.sold), "proDiscountPrice", str(g.hot))));
    }

    private Map<String, Object> updateProSold(Req r) {
        Shop sh = own(r);
        Item g = s.items.get(r.s("goodsId"));
        if (sh == null || g == null || !sh.items.contains(g)) return fail("商品不存在");
        g.price = r.d("oldPrice");
        g.hot = r.d("hotPrice");
        return ok(null);
    }

    /** hotPrice "" = no promotion price; goodsFormatId names a catalogue spec. */
    private Map<String, Object> addProduct(Req r) {
        Shop sh = own(r);
        if (sh == null) return fail("店铺不存在");
        if (r.s("goodsName").isEmpty()) return fail("请输入商品名");
        String img = s.upload(r, "goodsImg");
        Item g = s.newItem(sh, r.s("goodsName"), r.d("oldPrice"), r.d("hotPrice"), img == null ? "" : img);
        Item spec = s.items.get(r.s("goodsFormatId"));
        if (spec != null && s.shop(spec.shopId, 5) != null) g.spec = spec.name;
        return ok(null);
    }

    /** A promotion: a bundle of the shop's goods (ids and quantities) at one price. */
    private Map<String, Object> addActivity(Req r) {
        Shop sh = own(r);
        if (sh == null) return fail("店铺不存在");
        List<String> ids = r.list("goodsId"), nums = r.list("goodsNum");
        if (ids.isEmpty() || ids.size() != nums.size()) return fail("请选择商品");
        Item a = new Item();
        a.parts = new ArrayList<>();
        a.nums = new ArrayList<>();
        for (int i = 0; i < ids.size(); i++) {
            Item g = s.items.get(ids.get(i));
            if (g == null || !sh.items.contains(g)) return fail("商品不存在");
            a.parts.add(g);
            a.nums.add(Integer.parseInt(nums.get(i)));
        }
        a.seq = s.next();
        a.id = String.valueOf(a.seq);
        a.shopId = sh.id;
        a.name = r.dec("actionName");
        a.price = r.d("actionPrice");
        a.img = a.parts.get(0).img;
        sh.actions.add(a);
        s.items.put(a.id, a);
        return ok(null);
    }

    /** Type 1 goods, 2 promotion, 3 service (of a shop the user owns), 4 a favourite of the user. */
    private Map<String, Object> delOld(Req r) {
        String uid = r.s("userId"), id = r.s("delId");
        int type = r.i("Type");
        if (type == 4) {
            return s.favs.removeIf(f -> f.user.equals(uid) && f.shopId.equals(id)) ? ok(null) : fail("收藏不存在");
        }
        Item it = s.items.get(id);
        Shop sh = it == null ? null : s.shops.get(it.shopId);
        if (sh == null || sh.kind != (type == 3 ? 2 : 1) || (type == 2) != (it.parts != null)) return fail("信息不存在");
        if (!sh.owner.equals(uid)) return fail("无权删除");
        sh.items.remove(it);
        sh.actions.remove(it);
        s.items.remove(id);
        return ok(null);
    }
}
