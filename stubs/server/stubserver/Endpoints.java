package stubserver;

/** The list of endpoints; Server.start() calls registerAll(). Add new endpoints here. */
final class Endpoints {
    private Endpoints() {
    }

    static void registerAll() {
        Server.register("/HYMIS/ClientBaseInfo/QueryArea", new QueryArea());
        Server.registerRaw(Files.PREFIX, Files::handle);
        Server.register("/HYMIS/ClientLogin/Login", Account::login);
        Server.register("/HYMIS/ClientLogin/LogOut", Account::logOut);
        Server.register("/HYMIS/ClientLogin/Register", Account::register);
        Server.register("/HYMIS/ClientLogin/ResetPws", Account::resetPws);
        Server.register("/HYMIS/ClientUserInfo/ChangePassword", Account::changePassword);
        Server.register("/HYMIS/ClientUserInfo/GetUserInfo", Account::getUserInfo);
        Server.registerRaw("/HYMIS/ClientUserInfo/EditUserImage", Account::editUserImage);
        Server.register("/HYMIS/ClientUserInfo/RelChild", Account::relChild);
        Server.register("/HYMIS/ClientUserInfo/ParentList", Account::parentList);
        Server.register("/HYMIS/ClientUserInfo/ParentConfirm", Account::parentConfirm);
        Server.register("/HYMIS/ClientBaseInfo/QueryBaseInfos", Account::queryBaseInfos);
        Server.register("/HYMIS/ClientApp/CheckUpdate", Account::checkUpdate);
        Server.register("/HYMIS/ClientCompany/Advice", Account::advice);
        Server.registerRaw("/HYMIS/ClientCompany/CompanyInfo", Account::companyInfo);
    }
}
