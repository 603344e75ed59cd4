/*
 * Server stand-in, account part: login, buyer and seller registration, seller application, the main
 * listing (home, nearby shops and services, promotions), profile, password, favourites list, my reviews, message flag.
 */
package standin.server;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import static standin.server.StandInServer.*;

final class AccountApi {
    private final StandInServer s;

    AccountApi(StandInServer s) {
        this.s = s;
        s.route("user/login", this::login);
        s.route("user/buyerRegister", this::buyerRegister);
        s.route("user/salerRegister", this::salerRegister);
        s.route("user/salerApply", this::salerApply);
        s.route("main/index", this::index);
        s.route("user/updateUser", this::updateUser);
        s.route("user/updatePass", this::updatePass);
        s.route("user/myCollection", this::myCollection);
        s.route("user/myEvaluation", this::myEvaluation);
        s.route("msg/delMsg", this::delMsg);
    }

    private Map<String, Object> login(Req r) {
        User u = s.byName(r.s("userName"));
        if (u == null) return fail("用户不存在");
        if (!u.pass.equals(r.s("password"))) return fail("密码错误");
        return ok(m("userIcon", u.icon, "userNickname", u.name, "userRealname", u.realname, "userType", u.type,
                "userAddress", u.addr, "userId", u.id, "userPhone", u.phone, "isMsg", u.msg, "shopId", u.shopId,
                "serviceId", u.serviceId, "cardType", u.cardType, "companyName", u.company, "cardNum", u.cardNum));
    }

    private User newUser(Req r) {
        User u = new User();
        u.id = String.valueOf(s.next());
        u.name = r.s("userName");
        u.pass = r.s("password");
        s.users.put(u.id, u);
        return u;
    }

    private Map<String, Object> buyerRegister(Req r) {
        if (r.s("userName").isEmpty()) return fail("请输入用户名");
        if (s.byName(r.s("userName")) != null) return fail("用户名已存在");
        User u = newUser(r);
        u.realname = r.s("nickname");
        u.phone = r.s("phone");
        u.addr = r.s("address");
        String icon = s.upload(r, "img");
        if (icon != null) u.icon = icon;
        return ok(null);
    }

    private Map<String, Object> salerRegister(Req r) {
        if (r.s("userName").isEmpty()) return fail("请输入用户名");
        if (s.byName(r.s("userName")) != null) return fail("用户名已存在");
        return seller(r, newUser(r));
    }

    private Map<String, Object> salerApply(Req r) {
        User u = s.user(r.s("userId"));
        if (u == null) return fail("用户不存在");
        if (u.type != 0) return fail("您已经是商家");
        return seller(r, u);
    }

    /** Makes u a seller (userType = imgType: 1 individual, 2 company) with a shop and/or a service shop. */
    private Map<String, Object> seller(Req r, User u) {
        u.type = r.i("imgType");
        u.idCard = r.s("idCard");
        u.cardType = r.i("accountType");
        u.cardNum = r.s("accountIdCard");
        u.company = r.s("companyName");
        String img = s.upload(r, "img");
        if (img != null) {
            if (u.type == 2) u.licence = img;
            else u.icon = img;
        }
        double lon = coord(r.s("bussLongitude")), lat = coord(r.s("bussLatitude"));
        if (!r.s("shopName").isEmpty()) u.shopId = located(s.newShop(1, u.id, r.s("shopName")), lon, lat).id;
        if (!r.s("serviceName").isEmpty()) u.serviceId = located(s.newShop(2, u.id, r.s("serviceName")), lon, lat).id;
        return ok(null);
    }

    private static Shop located(Shop sh, double lon, double lat) {
        sh.lon = lon;
        sh.lat = lat;
        return sh;
    }

    /** btnType "": home (advert, VIP hot sale); 1 nearby shops; 2 nearby service shops; 3 nearby promotions. */
    private Map<String, Object> index(Req r) {
        double lon = coord(r.s("longitude")), lat = coord(r.s("latitude"));
        String text = r.s("serachText");
        String type = r.s("btnType");
        List<Object> rows = new ArrayList<>();
        if (type.isEmpty()) {
            for (Shop v : s.shops.values())
                if (v.kind == 3) rows.add(m("shopId", v.id, "shopIcon", v.icon, "promotionName", v.promo));
            return ok(m("adImg", s.adImg, "hotSale", rows));
        }
        int kind = type.equals("2") ? 2 : 1;
        List<Shop> near = new ArrayList<>();
        for (Shop sh : s.shops.values()) if (sh.kind == kind) near.add(sh);
        near.sort(Comparator.comparingDouble(sh -> distance(lon, lat, sh.lon, sh.lat)));
        for (Shop sh : near) {
            String d = str(distance(lon, lat, sh.lon, sh.lat));
            if (type.equals("3")) {
                for (Item a : sh.actions)
                    if (a.name.contains(text))
                        rows.add(m("promotionId", a.id, "shopId", sh.id, "promotionPrice", str(a.price),
                                "promotionName", a.name, "promotionImg", a.img));
            } else if (sh.name.contains(text)) {
                rows.add(kind == 1 ? m("shopID", sh.id, "shopIcon", s.icon(sh), "shopName", sh.name, "shopDistance", d)
                        : m("serId", sh.id, "serIcon", s.icon(sh), "serName", sh.name, "serDistance", d));
            }
        }
        return ok(m(kind == 2 ? "serviceInfo" : "goodsInfo", rows));
    }

    private Map<String, Object> updateUser(Req r) {
        User u = s.user(r.s("userId"));
        if (u == null) return fail("用户不存在");
        u.addr = r.s("addr");
        u.realname = r.s("name");
        u.phone = r.s("phone");
        String icon = s.upload(r, "imageHead");
        if (icon != null) u.icon = icon;
        return ok(null);
    }

    private Map<String, Object> updatePass(Req r) {
        User u = s.user(r.s("userId"));
        if (u == null) return fail("用户不存在");
        if (!u.pass.equals(r.s("oldPwd"))) return fail("原密码错误");
        u.pass = r.s("newPwd");
        return ok(null);
    }

    /** collectType 1 shops, 2 service shops; cursor serachtTime. */
    private Map<String, Object> myCollection(Req r) {
        String uid = r.s("userId");
        int type = r.i("collectType");
        return ok(page(m(), "collection", s.favs.stream().filter(f -> f.user.equals(uid) && f.type == type),
                f -> f.seq, r.s("serachtTime"), f -> {
                    Shop sh = s.shops.get(f.shopId);
                    return m("shopId", sh.id, "shopName", sh.name, "shopIcon", s.icon(sh));
                }));
    }

    private Map<String, Object> myEvaluation(Req r) {
        String uid = r.s("userId");
        return ok(page(m(), "assessInfo", s.comments.stream().filter(c -> c.user.equals(uid)), c -> c.seq,
                r.s("assessTime"), c -> m("evaTime", c.time, "evaContent", c.content, "proIcon", c.img,
                        "evaName", c.title)));
    }

    private Map<String, Object> delMsg(Req r) {
        User u = s.user(r.s("userId"));
        if (u == null) return fail("用户不存在");
        u.msg = 0;
        return ok(null);
    }
}
