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
        Server.register("/HYMIS/ClientApp/CheckUpdate", Account::checkUpdate);
        Server.register("/HYMIS/ClientCompany/Advice", Account::advice);
        Server.registerRaw("/HYMIS/ClientCompany/CompanyInfo", Account::companyInfo);
        Server.register("/HYMIS/ClientUserInfo/GetUserBookDetail", Contacts::book);
        Server.register("/HYMIS/ClientUserInfo/GetRCUserDetail", Contacts::chat);
        Server.register("/HYMIS/ClientUserInfo/GetDetail", Contacts::detail);
        Resources.register();
        Server.register("/HYMIS/ClientPush/QueryPush", Homework::queryPush);
        Server.register("/HYMIS/ClientTask/QueryTask", Homework::queryTask);
        Server.register("/HYMIS/ClientTask/GetTask", Homework::getTask);
        Server.register("/HYMIS/ClientTask/SendTask", Homework::sendTask);
        Server.register("/HYMIS/ClientTask/GetSendTask", Homework::getSendTask);
        Server.register("/HYMIS/ClientTask/DelTask", Homework::delTask);
        Server.register("/HYMIS/ClientNotice/SetNotice", Homework::setNotice);
        Server.register("/HYMIS/ClientNotice/QueryNotice", Homework::queryNotice);
        Server.register("/HYMIS/ClientNotice/GetNotice", Homework::getNotice);
        Server.register("/HYMIS/ClientNotice/DelNotice", Homework::delNotice);
        Server.registerRaw("/upload/ClientFile/UpFile", Homework::upload);
        Server.registerRaw("/HYMIS/ClientFile/UpFile", Homework::upload);
        Server.register("/HYMIS/ClientNews/QueryNews", Browse::queryNews);
        Server.register("/HYMIS/ClientActive/QueryActive", Browse::queryActive);
        Server.register("/HYMIS/ClientEduOrg/QueryEduOrg", Browse::queryEduOrg);
        Server.register("/HYMIS/ClientEduOrg/GetEduOrg", Browse::getEduOrg);
        Server.register("/HYMIS/ClientExpert/QueryExpert", Browse::queryExpert);
        Server.register("/HYMIS/ClientExpert/GetExpert", Browse::getExpert);
        Server.registerRaw("/HYMIS/images/", Browse::image);
        Server.registerRaw("/HYMIS/page/news/", Browse::newsPage);
    }
}
