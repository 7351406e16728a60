/*
 * Shows a list of intro sections, and each row renders a title bar and an HTML body in two web
 * views. As in the other fragments, the inflated view is cached and reused across onCreateView
 * calls. initData stores the list and, once the ListView exists, sets a fresh adapter over it, and
 * init() shows a list that arrived earlier. For each row the adapter wraps the title and the
 * content in the same HTML head with inline CSS and the same closing tags, then loads each page
 * into its web view.
 */
package com.obrario.edumanager.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.obrario.edumanager.R;
import com.obrario.edumanager.utils.CommonAdapter;
import com.obrario.edumanager.utils.Utils;
import com.obrario.edumanager.utils.Wrapper;
import com.obrario.edumanager.widget.NoScrollWebView;

import java.util.List;
import java.util.Map;

public class CommonIntroFragment extends Fragment{
    private View view;
    private ListView listView;
    private List<Map> list;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The cached view is detached from any earlier parent before it is returned, because a
        // view that already has a parent cannot be added again.
        if (view != null) {
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null) {
                parent.removeView(view);
            }
        } else {
            view = inflater.inflate(R.layout.common_intro_fragment, null);
            init();
        }
        return view;
    }

    private void init() {
        listView = (ListView) view.findViewById(R.id.listView);
        if (list != null) {
            // A null title is passed because initData ignores the title.
            initData(null, list);
        }
    }

    /**
     * Each call builds a new adapter over the given list, and the title argument is not used. A
     * list given before onCreateView is kept and shown by init().
     */
    public void initData(String title, List<Map> list){
        this.list = list;
        // Without the ListView there is nothing to attach to, so the list is only stored until
        // init() runs.
        if (listView == null) {
            return;
        }
        // A new adapter replaces the old one instead of updating it, so the list handed over here
        // is the one the rows read from.
        IntroAdapter adapter = new IntroAdapter(getActivity(), R.layout.list_intro_item, list);
        listView.setAdapter(adapter);
    }

    /**
     * Adapter
     */
    class IntroAdapter extends CommonAdapter<Map> {
        public IntroAdapter(Context context, int layoutId, List<Map> list) {
            super(context, layoutId, list);
        }

        @Override
        public void convert(Wrapper<Map> wrapper, Map item, int position, int selectPosition) {
            final NoScrollWebView titleText =  (NoScrollWebView)wrapper.getView(R.id.intro_text);
            final NoScrollWebView content = (NoScrollWebView)wrapper.getView(R.id.intro_desc);

            // The title is HTML-escaped, so characters such as "<" and "&" show as text. The
            // content below is inserted as it is, so its own markup is rendered.
            String title = TextUtils.htmlEncode(Utils.getString(item.get("title")));
            String des = Utils.getString(item.get("content"));
            StringBuilder sb = new StringBuilder();
            // This head and the foot below frame both pages, so the title bar and the body use the
            // same CSS rules.
            String htmlContentHead="<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">\n" +
                    "<html>\n" +
                    "<head>\n" +
                    "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=gb2312\" />\n" +
                    "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1, maximum-scale=1\" />\n" +
                    "<title></title>\n" +
                    "<style>\n" +
                    "body, h1, h2, h3, h4, h5, h6, hr, p, blockquote, dl, dt, dd, ul, ol, li," +
                    "pre, form, fieldset, legend, button, input, textarea, th, td { margin: 0; padding: 0;}\n" +
                    "body,button, input, select, textarea  { font: 12px/1.5 \"Microsoft YaHei\",微软雅黑,宋体, tahoma, arial, \\5b8b\\4f53, sans-serif; }\n" +
                    "body {\n" +
                    "    backgroud-color:#fafaf4;padding:0px 0px 4px 0px;\n" +
                    "    font-size:16px;\n" +
                    "}\n" +
                    ".title{\n" +
                    "    font-size:22px;font-weight:bolder;padding: 4px;width:100%;text-align:left;\n" +
                    "    \n" +
                    "}\n" +
                    ".bansub{\n" +
                    "padding:4px 4px 4px 8px; color:#A6A6A6;\n" +
                    "}\n" +
                    ".intro{\n" +
                    "    font-weight:bolder;margin: 4px;\n" +
                    "}\n" +
                    ".imgc{\n" +
                    "margin: 8px;\n" +
                    "}\n" +
                    ".content{\n" +
                    "margin: 4px;word-break:normal;word-wrap:break-word;\n" +
                    "}\n" +
                    "/* .content p{\n" +
                    "\ttext-align:justify;\n" +
                    " } */\n" +
                    ".content img{\n" +
                    "width:100%; text-align:center;\n" +
                    "}\n" +
                    "* { word-wrap:break-word; }\n" +
                    "small { font-size: 12px; }\n" +
                    ".appcol{\n" +
                    "width:100%;float:left;\n" +
                    "}\n" +
                    "</style>\n" +
                    "</head>\n" +
                    "\n" +
                    "<body>";
            String htmlContentFoot="</body>\n" +
                    "</html>";
            // The title bar is a grey block of fixed 30px height, with the escaped title in bold.
            String htmlTitle = htmlContentHead + "<div style=\"background-color: #ebeced;padding-left: 10px;padding-top: 8px; height:30px;\"><b>"+title+"<b></div>"+ htmlContentFoot;
            // With a null base URL, relative links or image paths in the markup have no page
            // address to resolve against.
            titleText.loadDataWithBaseURL(null, htmlTitle, "text/html", "utf-8", null);

            // Only the body uses the builder; the content is wrapped in the "content" class, whose
            // CSS sets images to full width and breaks long words.
            sb.append(htmlContentHead);
            sb.append("<div class=\"content\" style=\"padding:10px;\">");
            sb.append(des);
            sb.append("</div>");
            sb.append(htmlContentFoot);
            content.loadDataWithBaseURL(null, sb.toString(), "text/html", "utf-8", null);
        }
    }


}
