/*
 * Supplies the emoticon picker for a GridView and the shared table that maps bracketed text codes
 * to image files under assets/expressions. ExpressionRes is a lazily built singleton holding two
 * pages of emoticons, each kept both as a code-to-path map and as a list of path/code rows. An
 * Expression instance picks one page by number, sets an ExpressionAdapter that loads each image
 * from assets through a ResourceManager, and reports a tapped cell's text code to the
 * IExpCallBack. destroy releases the bitmaps this instance loaded but leaves the shared singleton
 * intact.
 */
package com.belnovan.ui.expression;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import com.belnovan.R;
import com.belnovan.util.FBLog;
import com.belnovan.util.ResourceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Expression {

    private GridView mGridView;
    private IExpCallBack mCallBack;
    /**
     * The hosting activity; the adapter takes its LayoutInflater from it.
     */
    private Activity mContext;
    private ResourceManager mResourceManager;
    public static final String EXPRESSION_PATH_KEY = "expression_path";
    public static final String EXPRESSION_CODE_KEY = "expression_code";
    /**
     * Selects the page: 1 shows the second set, and any other value shows the first.
     */
    private int mPage;

    /**
     * Receives the bracketed code of the tapped emoticon, for example the string held in SMILE.
     */
    public interface IExpCallBack {
        public void onItemClicked(String txt);
    }

    public static class ExpressionRes2 {

    }

    /**
     * Holds both emoticon pages; getInstance creates it once and initExpressionRes fills it.
     */
    public static class ExpressionRes {

        private static ExpressionRes mExpressionRes = null;

        /**
         * Code-to-path lookup for the first page; EXPRESSION_STR2IMG1 does the same for the
         * second.
         */
        private HashMap<String, String> EXPRESSION_STR2IMG0;
        private HashMap<String, String> EXPRESSION_STR2IMG1;

        final String ANGEL = "[玫瑰]";
        final String ANGRY = "[生气]";
        final String APPRECIATE = "[夸奖]";
        final String BEAUTIFUL_HEART = "[礼物]";
        final String BYE = "[拜拜]";
        final String CONGRATULATION = "[祝贺]";
        final String COOL = "[酷]";
        final String COOPERATION = "[握爪]";
        final String CRYING = "[大哭]";
        final String CUTE_BOY = "[可爱男孩]";
        final String DANCE_GIRL = "[跳舞女孩]";
        final String DESPISE = "[鄙视]";
        final String EMBARRASSED = "[尴尬]";
        final String FOOT_IN_MOUTH = "[闭嘴]";
        final String GIRL_BOY_LOVE = "[我们的爱]";
        final String GIRL_STOP = "[请停止]";
        final String GIRL_O = "[圆圈圈]";
        final String GOOD_FRIENDS = "[好朋友]";
        final String HALO = "[晕]";
        final String HAN = "[汗]";
        final String HAPPY = "[快乐]";
        final String HI = "[Hi]";

        final String JIONG = "[囧]";
        final String KISS = "[亲亲]";

        final String LAUGHING = "[哈哈]";
        final String LIPS_ARE_SEALED = "[嘘]";
        final String LOVELY = "[亲一下]";
        final String MONEY_MOUTH = "[色色]";

        final String NAUGHTY = "[偷笑]";

        final String NEGLECT = "[忽视]";

        final String NIGHT = "[晚安]";
        final String OK = "[OK]";

        final String PIG = "[猪]";
        final String PITYFUL = "[可怜]";
        final String PROUD = "[淘气]";

        final String QUANTOU = "[拳头]";
        final String SAD = "[伤心]";

        final String SHOCKED = "[震惊]";

        final String SIT_GIRL = "[坐着的女孩]";
        final String SLEEPY = "[打哈欠]";
        final String SMILE = "[微笑]";

        final String SMOKE = "[抽烟]";

        final String SURPRISED = "[吃惊]";
        final String THANKS = "[谢谢]";
        final String TOUMIAO = "[大眼睛]";
        final String TWO_HAND = "[双手]";
        final String VICTORY = "[胜利]";
        final String WTF = "[疑问]";
        final String BIANBIAN = "[便便]";
        final String MARTIAN = "[火星人]";
        final String FIRE = "[火焰]";
        final String KULOU = "[骷髅]";
        final String DEVIL = "[恶魔]";
        /**
         * Parallel to EXP_PATH_ARRAY1: entry i here names the image at entry i there, so both must
         * keep the same length and order (28 each).
         */
        private final String[] EXP_CODE_ARRAY1 = { ANGEL,  // 玫瑰
                ANGRY,  // 生气
                APPRECIATE,  // 夸奖
                BEAUTIFUL_HEART,  // 礼物
                BIANBIAN,  // 便便
                BYE,  // 拜拜      
                CONGRATULATION,  // 祝贺
                COOL,  // 酷
                COOPERATION,  // 握爪
                CRYING,  // 大哭
                CUTE_BOY,  // 可爱男孩
                DANCE_GIRL,  // 跳舞女孩
                DESPISE,  // 鄙视
                EMBARRASSED,  // 尴尬
                DEVIL, // 恶魔
                FIRE,  // 火焰
                FOOT_IN_MOUTH,  // 闭嘴
                GIRL_BOY_LOVE,  // 我们的爱
                GIRL_STOP,  // 请停止
                GIRL_O,  // 圆圈圈
                GOOD_FRIENDS,  // 好朋友
                HALO,  // 晕
                HAN,  // 汗
                HAPPY,  // 快乐
                HI,  // Hi
                JIONG,  // 囧
                KISS,  // 亲亲
                KULOU,  // 骷髅
        };

        /**
         * Parallel to EXP_PATH_ARRAY2, 25 entries each, matched by index the same way.
         */
        private final String[] EXP_CODE_ARRAY2 = {

        LAUGHING,  // 哈哈
                LIPS_ARE_SEALED,  // 嘘
                LOVELY,  // 亲一下
                MONEY_MOUTH,  // 色色
                NAUGHTY,  // 偷笑
                NEGLECT,  // 忽视
                NIGHT,  // 晚安
                OK,  // OK
                PIG,  // 猪
                PITYFUL,  // 可怜
                PROUD,  // 淘气
                QUANTOU,  // 拳头
                SAD,  // 伤心
                SHOCKED,  // 震惊
                SIT_GIRL,  // 坐着的女孩
                SLEEPY,  // 打哈欠
                SMILE,  // 微笑
                SMOKE,  // 抽烟
                SURPRISED,  // 吃惊
                THANKS,  // 谢谢
                TOUMIAO,  // 大眼睛
                TWO_HAND,  // 双手
                VICTORY,  // 胜利
                WTF,  // 疑问
                MARTIAN,  // 火星人

        };

        /**
         * Entry 14 is the image for DEVIL and entry 15 for FIRE, matching their places in
         * EXP_CODE_ARRAY1.
         */
        private final String[] EXP_PATH_ARRAY1 = { "expressions/emo_im_angel.png",
                "expressions/emo_im_angry.png",
                "expressions/emo_im_appreciate.png",
                "expressions/emo_im_beautiful_heart.png",
                "expressions/emo_im_bianbian.png",
                "expressions/emo_im_bye.png",
                "expressions/emo_im_congratulation.png",
                "expressions/emo_im_cool.png",
                "expressions/emo_im_cooperation.png",
                "expressions/emo_im_crying.png",
                "expressions/emo_im_cute_boy.png",
                "expressions/emo_im_dance_girl.png",
                "expressions/emo_im_despise.png",
                "expressions/emo_im_embarrassed.png",
                "expressions/emo_im_emo.png", // 恶魔
                "expressions/emo_im_fire.png", // 火焰
                "expressions/emo_im_foot_in_mouth.png",
                "expressions/emo_im_girl_boy_love.png",
                "expressions/emo_im_girl_stop.png",
                "expressions/emo_im_girlo.png",
                "expressions/emo_im_good_friends.png",
                "expressions/emo_im_halo.png",
                "expressions/emo_im_han.png",
                "expressions/emo_im_happy.png",
                "expressions/emo_im_hi.png",
                "expressions/emo_im_jiong.png",
                "expressions/emo_im_kiss.png",
                "expressions/emo_im_kulou.png",
        };

        private final String[] EXP_PATH_ARRAY2 = { "expressions/emo_im_laughing.png",
                "expressions/emo_im_lips_are_sealed.png",
                "expressions/emo_im_lovely.png",
                "expressions/emo_im_money_mouth.png", "expressions/emo_im_naughty.png",
                "expressions/emo_im_neglect.png", "expressions/emo_im_night.png",
                "expressions/emo_im_ok.png", "expressions/emo_im_pig.png",
                "expressions/emo_im_pityful.png", "expressions/emo_im_proud.png",
                "expressions/emo_im_quantou.png", "expressions/emo_im_sad.png",
                "expressions/emo_im_shocked.png", "expressions/emo_im_sit_girl.png",
                "expressions/emo_im_sleepy.png", "expressions/emo_im_smile.png",
                "expressions/emo_im_smoke.png", "expressions/emo_im_surprised.png",
                "expressions/emo_im_thanks.png", "expressions/emo_im_toumiao.png",
                "expressions/emo_im_two_hand.png", "expressions/emo_im_victory.png",
                "expressions/emo_im_wtf.png", "expressions/emo_imo_martian.png" };

        /**
         * Grid rows for page 0 and page 1; each row maps EXPRESSION_PATH_KEY to a path and
         * EXPRESSION_CODE_KEY to a code.
         */
        private ArrayList<HashMap<String, Object>> mExpressionArray0;
        private ArrayList<HashMap<String, Object>> mExpressionArray1;

        private ExpressionRes() {
            mExpressionArray0 = null;
            mExpressionArray1 = null;
            initExpressionRes();
        }

        /**
         * Each page is built only while its row list is null, so calling this again is harmless
         * and it rebuilds everything after destroy.
         */
        public void initExpressionRes() {
            try {
                if (mExpressionArray0 == null) {
                    mExpressionArray0 = new ArrayList<HashMap<String, Object>>();
                    if (EXPRESSION_STR2IMG0 == null) {
                        EXPRESSION_STR2IMG0 = new HashMap<String, String>();

                        // The loop runs over the code array and indexes the path array with the
                        // same i, so a shorter path array throws; the catch below then logs it and
                        // leaves that page half built.
                        for (int i = 0; i < EXP_CODE_ARRAY1.length; i++) {
                            EXPRESSION_STR2IMG0.put(EXP_CODE_ARRAY1[i], EXP_PATH_ARRAY1[i]);
                        }
                    }

                    for (int i = 0; i < EXP_CODE_ARRAY1.length; i++) {
                        HashMap<String, Object> item = new HashMap<String, Object>();
                        item.put(EXPRESSION_PATH_KEY, EXP_PATH_ARRAY1[i]);
                        item.put(EXPRESSION_CODE_KEY, EXP_CODE_ARRAY1[i]);
                        mExpressionArray0.add(item);

                    }
                }
                if (mExpressionArray1 == null) {
                    mExpressionArray1 = new ArrayList<HashMap<String, Object>>();
                    if (EXPRESSION_STR2IMG1 == null) {
                        EXPRESSION_STR2IMG1 = new HashMap<String, String>();
                        for (int i = 0; i < EXP_CODE_ARRAY2.length; i++) {
                            EXPRESSION_STR2IMG1.put(EXP_CODE_ARRAY2[i], EXP_PATH_ARRAY2[i]);
                        }
                    }
                    for (int i = 0; i < EXP_CODE_ARRAY2.length; i++) {
                        HashMap<String, Object> item = new HashMap<String, Object>();
                        item.put(EXPRESSION_PATH_KEY, EXP_PATH_ARRAY2[i]);
                        item.put(EXPRESSION_CODE_KEY, EXP_CODE_ARRAY2[i]);
                        mExpressionArray1.add(item);
                    }
                }

            } catch (Exception e) {
                FBLog.e(e);
            }

        }

        /**
         * First call builds both pages; later calls return the same object, including after
         * destroy.
         */
        public static ExpressionRes getInstance() {
            if (mExpressionRes == null) {
                mExpressionRes = new ExpressionRes();
            }
            return mExpressionRes;
        }

        /**
         * Checks page 0 before page 1, falls back to an empty string for an unknown code, and
         * needs the maps built, so it must not run between destroy and a new initExpressionRes.
         */
        public String getExpressionImg(String name) {
            return EXPRESSION_STR2IMG0.containsKey(name) ? EXPRESSION_STR2IMG0.get(name)
                    : EXPRESSION_STR2IMG1.containsKey(name) ? EXPRESSION_STR2IMG1.get(name) : "";
        }

        public ArrayList<HashMap<String, Object>> getExpressionArray0() {
            return mExpressionArray0;
        }

        public ArrayList<HashMap<String, Object>> getExpressionArray1() {
            return mExpressionArray1;
        }

        /**
         * Like getExpressionImg, this needs both maps to be non-null.
         */
        public boolean containsExpCode(String expCode) {
            return EXPRESSION_STR2IMG0.containsKey(expCode)
                    || EXPRESSION_STR2IMG1.containsKey(expCode);
        }

        /**
         * Empties and drops both maps and both row lists; initExpressionRes must run before this
         * instance is used again.
         */
        public void destroy() {
            mExpressionArray0.clear();
            mExpressionArray0 = null;
            EXPRESSION_STR2IMG0.clear();
            EXPRESSION_STR2IMG0 = null;
            mExpressionArray1.clear();
            mExpressionArray1 = null;
            EXPRESSION_STR2IMG1.clear();
            EXPRESSION_STR2IMG1 = null;
        }
    }

    /**
     * The GridView is set up before mResourceManager exists, so the manager has to be ready before
     * any cell is drawn, since getView loads every image through it.
     */
    public Expression(Activity context, GridView gridView, IExpCallBack callback, int page) {
        mGridView = gridView;
        mContext = context;
        mCallBack = callback;
        mPage = page;

        loadExpression();
        mResourceManager = new ResourceManager(context.getResources());
    }

    /**
     * Frees only the bitmaps this picker loaded; the shared ExpressionRes and its lists are not
     * touched.
     */
    public void destroy() {
        mGridView = null;
        mContext = null;
        mResourceManager.recycleAll();
    }

    private void loadExpression() {
        try {
            ArrayList<HashMap<String, Object>> expression_array = null;
            // Example: page 1 gives the 25-item list starting with LAUGHING; page 0 or any other
            // number gives the 28-item list starting with ANGEL.
            if (mPage == 1) {
                expression_array = ExpressionRes.getInstance().getExpressionArray1();
            } else {
                expression_array = ExpressionRes.getInstance().getExpressionArray0();
            }

            // The from/to mapping is passed to SimpleAdapter, but getView below does the binding
            // itself, so each image comes from assets rather than from a resource id.
            mGridView.setAdapter(new ExpressionAdapter(mContext, expression_array,
                    R.layout.expression_item, new String[] { EXPRESSION_PATH_KEY, EXPRESSION_CODE_KEY },
                    new int[] { R.id.Expression_ImageView }));
            // Taps are handled by ItemClickListener, which reads the code from the tapped row.
            mGridView.setOnItemClickListener(new ItemClickListener());
        } catch (Exception e) {
            FBLog.e(e);
        }
    }

    /**
     * Its getView overrides SimpleAdapter's without calling super, so the only image binding is
     * done here.
     */
    class ExpressionAdapter extends SimpleAdapter {

        List<HashMap<String, Object>> mExpressionList;
        private LayoutInflater mInflater = null;

        public ExpressionAdapter(Context context, List<HashMap<String, Object>> data, int resource,
                String[] from, int[] to) {
            super(context, data, resource, from, to);
            this.mExpressionList = data;
            // Uses the outer activity's inflater instead of the context argument; both are the
            // same activity passed to Expression.
            mInflater = mContext.getLayoutInflater();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            int exp_size = mExpressionList.size();

            try {
                // If the position is past the list, nothing is bound and convertView is returned
                // as it came in.
                if (position < exp_size) {
                    Holder holder;
                    // A recycled cell carries the Holder set on it earlier; a cell whose tag is
                    // not a Holder gets no image.
                    if (convertView != null) {
                        holder = (Holder)convertView.getTag();
                    } else {
                        convertView = mInflater.inflate(R.layout.expression_item, null);
                        holder = new Holder();
                    }

                    if (holder != null) {
                        // The ImageView is looked up again on every call, so the Holder spares no
                        // lookup, but it does mark the cell as bindable.
                        holder.imageView = (ImageView)convertView
                                .findViewById(R.id.Expression_ImageView);
                        String path = String.valueOf(mExpressionList.get(position)
                                .get(EXPRESSION_PATH_KEY));

                        // The bitmap comes from the ResourceManager, which is why destroy's
                        // recycleAll releases it.
                        holder.imageView.setImageBitmap(mResourceManager.getBitmapFromAssets(path));
                        convertView.setTag(holder);
                    }
                }
            } catch (Exception e) {
                FBLog.e(e);
            }

            return convertView;
        }

        class Holder {
            ImageView imageView;
        }
    }

    class ItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                // The item is the row HashMap from the adapter's list, so its code key gives the
                // text passed to the callback.
                @SuppressWarnings("unchecked")
                HashMap<String, Object> item = (HashMap<String, Object>) parent
                        .getItemAtPosition(position);
                // A missing code or a null callback throws here; the catch logs it and the tap is
                // dropped.
                mCallBack.onItemClicked(item.get(EXPRESSION_CODE_KEY).toString());
            } catch (Exception e) {
                FBLog.e(e);
            }
        }
    }
}
