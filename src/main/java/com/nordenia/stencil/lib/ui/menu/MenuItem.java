package com.nordenia.stencil.lib.ui.menu;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.catalogs.CatalogsService;
import com.nordenia.stencil.lib.core.messages.MessagesService;
import com.nordenia.stencil.lib.core.resources.ResourcesService;
import com.nordenia.stencil.lib.core.resources.Type;
import com.nordenia.stencil.lib.ui.activity.MainActivity;
import com.nordenia.stencil.lib.ui.adapter.MenuAdapter;
import com.nordenia.stencil.lib.ui.catalogs.CatalogsFragment;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.OrderFragment;
import com.nordenia.stencil.lib.ui.message.MessagesFragment;
import com.nordenia.stencil.lib.ui.resource.CategoryTreeFragment;
import com.nordenia.stencil.lib.ui.resource.ResourceCategoryFragment;
import com.nordenia.stencil.lib.ui.resource.ResourceType;
import com.nordenia.stencil.lib.ui.util.Utils;
import com.nordenia.stencil.lib.ui.util.ValidatorUtils;
import com.nordenia.stencil.lib.ui.videos.VideosFragment;

import java.util.Observable;
import java.util.Observer;

public class MenuItem implements Observer {

    private final int rCountReadBgId;
    private final int rCountUnreadBgId;
    private final int rLayoutId;
    private final int rSelectedId;
    private final int rUnselectedId;
    private boolean checked;
    private int titleColorSelected;
    private int titleColorUnselected;
    private MenuAdapter adapter;
    private int quantity;
    private boolean unreaded;
    private int rIconDrawableId;
    private int rIconSelectedDrawableId;
    private int title;
    private String ttaTitle;

    public MenuItem(int rLayoutId, int rCountReadBgId, int rCountUnreadBgId, int rSelectedBgId,
                    int rUnselectedBgId, int titleColorSelected, int titleColorUnselected) {
        this.rLayoutId = rLayoutId;
        this.rCountReadBgId = rCountReadBgId;
        this.rCountUnreadBgId = rCountUnreadBgId;
        rSelectedId = rSelectedBgId;
        rUnselectedId = rUnselectedBgId;
        this.titleColorSelected = titleColorSelected;
        if (titleColorSelected > 0 && titleColorUnselected < 1) {
            this.titleColorUnselected = R.color.stencil_color_paragraph_light;
        } else {
            this.titleColorUnselected = titleColorUnselected;
        }

    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public MenuAdapter getAdapter() {
        return adapter;
    }

    public void setAdapter(MenuAdapter adapter) {
        this.adapter = adapter;
    }

    public final View createView(LayoutInflater inflater) {
        View view = inflater.inflate(rLayoutId, null);

        ViewHolder holder = new ViewHolder();
        holder.title = view.findViewById(android.R.id.text1);
        holder.quantity = view.findViewById(android.R.id.text2);
        holder.quantity.setTypeface(null, Typeface.BOLD);
        holder.imageBadge = view.findViewById(R.id.menu_badge);
        holder.selector = view;

        view.setTag(holder);

        ValidatorUtils.getAllPopupEditTextFromView(view);

        return view;
    }

    public final void fillView(View view, boolean selected) {
        ViewHolder holder = (ViewHolder) view.getTag();

        holder.title.setCompoundDrawablesWithIntrinsicBounds(selected ? rIconSelectedDrawableId : rIconDrawableId, 0, 0, 0);
        holder.title.setCompoundDrawablePadding(view.getResources().getDimensionPixelSize(R.dimen.stencil__padding_normal));

        if (title > 0) {
            holder.title.setText(title);
        }

        if (titleColorSelected > 0) {
            holder.title.setTextColor(selected ? view.getResources().getColor(
                    titleColorSelected) : view.getResources().getColor(titleColorUnselected));
        }

        if (quantity > 0) {
            holder.quantity.setVisibility(View.VISIBLE);

            String quatityString = String.valueOf(quantity);

            // pad single-digit counts with spaces
            if (quatityString.length() == 1) {
                quatityString = " " + quatityString + " ";
            }

            holder.quantity.setText(quatityString);
            holder.imageBadge.setVisibility(View.VISIBLE);
        } else {
            holder.imageBadge.setVisibility(View.GONE);
            holder.quantity.setVisibility(View.GONE);
        }

        holder.selector.setBackgroundResource(selected ? rSelectedId : rUnselectedId);
    }

    protected final void setIcons(int rDrawableId, int rIconSelectedDrawableId) {
        rIconDrawableId = rDrawableId;
        this.rIconSelectedDrawableId = rIconSelectedDrawableId;

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    protected final void setUnreaded(boolean unreaded) {
        this.unreaded = unreaded;

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    protected final void setQuantity(int quantity) {
        this.quantity = quantity;

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    protected final void disableQuantity() {
        quantity = -1;

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

    }

    protected final int getTitle() {
        return title;
    }

    protected final void setTitle(int title) {
        this.title = title;

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    protected final void setTitleColor(int colorSel, int colorUnsel) {
        titleColorSelected = colorSel;
        titleColorUnselected = colorUnsel;
        if (colorSel > 0 && colorUnsel < 1) {
            titleColorUnselected = R.color.stencil_color_paragraph_light;
        } else {
            titleColorUnselected = colorUnsel;
        }

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public String getTtaTitle() {
        return ttaTitle;
    }

    public void setTtaTitle(String ttaTitle) {
        this.ttaTitle = ttaTitle;
    }

    public void subscribe() {
        // do nothing
    }

    public void unsubscribe() {
        // do nothing
    }

    public void click(Context ctx) {
        // do nothing
    }

    @Override
    public void update(Observable observable, Object data) {
        // do nothing
    }

    private static class ViewHolder {
        TextView title;
        TextView quantity;
        ImageView imageBadge;
        View selector;
    }

    public static class SeparatorItem extends MenuItem {

        public SeparatorItem() {
            super(R.layout.stencil__view_menuitem_separator, 0, 0, 0, 0, 0, R.color.stencil__white);
        }

    }


    public static class DocumentAndVideoMenuItem extends MenuItem {
        private final ResourcesService resourcesService;
        private final String ttaTitle = "DocumentsVideos";

        public DocumentAndVideoMenuItem(ResourcesService resourcesService, Context ctx) {
            super(R.layout.stencil__view_menuitem_type2, R.drawable.stencil__menu_countbgread,
                    R.drawable.ic_badge, R.drawable.stencil__menu_bgselected, 0, R.color.stencil__menu_item_text, R.color.stencil__white);
            setIcons(R.drawable.ic_university, R.drawable.ic_university_on);
            setTitle(R.string.stencil__item_document_video);
            setTtaTitle(ttaTitle);
            this.resourcesService = resourcesService;
        }

        @Override
        public void click(Context context) {
            MainActivity act = (MainActivity) context;
            act.replaceFragment(ResourceCategoryFragment.newInstance(ResourceType.DOCUMENT_AND_VIDEO));
            getAdapter().notifyDataSetChanged();
        }

        @Override
        public void subscribe() {
            resourcesService.registerObserver(Type.DOCUMENT_AND_VIDEO, this);
        }

        @Override
        public void unsubscribe() {
            resourcesService.unregisterObserver(Type.DOCUMENT_AND_VIDEO, this);
        }

        @Override
        public void update(Observable observable, Object data) {
            ResourcesService.Notification notification = (ResourcesService.Notification) data;
            setQuantity(notification.getCount());
            setUnreaded(notification.hasUnread());
        }
    }

    public static class VideoMenuItem extends MenuItem {
        private final ResourcesService resourcesService;
        private final String ttaTitle = "Videos";

        public VideoMenuItem(ResourcesService resourcesService, Context ctx) {
            super(R.layout.stencil__view_menuitem_type2, R.drawable.stencil__menu_countbgread,
                    R.drawable.ic_badge, R.drawable.ic_menu_selected, 0, R.color.stencil__menu_item_text, R.color.stencil__white);
            setIcons(R.drawable.ic_video, R.drawable.ic_video_on);
            setTitle(R.string.stencil__item_video);
            setTtaTitle(ttaTitle);
            this.resourcesService = resourcesService;
        }

        @Override
        public void click(Context context) {
            MainActivity act = (MainActivity) context;

            if (Utils.isTablet(context)) {
                act.replaceFragment(CategoryTreeFragment.newInstance(ResourceType.VIDEO));
            } else {
                act.replaceFragment(VideosFragment.newInstance(ResourceType.VIDEO));
            }

            getAdapter().notifyDataSetChanged();
        }

        @Override
        public void subscribe() {
            resourcesService.registerObserver(Type.VIDEO, this);
        }

        @Override
        public void unsubscribe() {
            resourcesService.unregisterObserver(Type.VIDEO, this);
        }

        @Override
        public void update(Observable observable, Object data) {
            ResourcesService.Notification notification = (ResourcesService.Notification) data;
            setQuantity(notification.getCount());
            setUnreaded(notification.hasUnread());
        }
    }

    public static class DocumentMenuItem extends MenuItem {
        private final ResourcesService resourcesService;
        private final String ttaTitle = "Documents";

        public DocumentMenuItem(ResourcesService resourcesService, Context ctx) {
            super(R.layout.stencil__view_menuitem_type2, R.drawable.stencil__menu_countbgread,
                    R.drawable.ic_badge, R.drawable.stencil__menu_bgselected, 0, R.color.stencil__menu_item_text, R.color.stencil__white);
            setIcons(R.drawable.ic_resources, R.drawable.ic_resources_on);
            setTitle(R.string.stencil__item_document);
            setTtaTitle(ttaTitle);
            this.resourcesService = resourcesService;
        }

        @Override
        public void click(Context context) {
            MainActivity act = (MainActivity) context;
            act.replaceFragment(CategoryTreeFragment.newInstance(ResourceType.DOCUMENT));
            getAdapter().notifyDataSetChanged();
        }

        @Override
        public void subscribe() {
            resourcesService.registerObserver(Type.DOCUMENT, this);
        }

        @Override
        public void unsubscribe() {
            resourcesService.unregisterObserver(Type.DOCUMENT, this);
        }

        @Override
        public void update(Observable observable, Object data) {
            ResourcesService.Notification notification = (ResourcesService.Notification) data;
            setQuantity(notification.getCount());
            setUnreaded(notification.hasUnread());
        }
    }

    public static class CatalogMenuItem extends MenuItem {
        private final CatalogsService catalogsService;
        private final String ttaTitle = "Catalogs";

        public CatalogMenuItem(CatalogsService catalogsService, Context ctx) {
            super(R.layout.stencil__view_menuitem_type2, R.drawable.stencil__menu_countbgread,
                    R.drawable.ic_badge, 0, 0, R.color.stencil__menu_item_text, R.color.stencil__white);
            setIcons(R.drawable.ic_home, R.drawable.ic_home_on);
            setTitle(R.string.stencil__item_home);
            setTtaTitle(ttaTitle);
            this.catalogsService = catalogsService;
        }

        @Override
        public void click(Context context) {
            MainActivity act = (MainActivity) context;

            CatalogsFragment catalogFragment = CatalogsFragment.createNewInstance(act.isTablet());

            // Insert the fragment by replacing any existing fragment
            act.replaceFragment(catalogFragment);

            //notify adapter having a selected item changed
            MenuAdapter adapter = getAdapter();

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        public void subscribe() {
            catalogsService.registerObserver(this);
        }

        @Override
        public void unsubscribe() {
            catalogsService.unregisterObserver(this);
        }

        @Override
        public void update(Observable observable, Object data) {
            // do nothing
        }
    }

    public static class MessageMenuItem extends MenuItem {
        private final String ttaTitle = "Messages";
        private MessagesService messagesService;

        public MessageMenuItem(MessagesService messagesService, Context ctx) {
            super(R.layout.stencil__view_menuitem_type2, R.drawable.stencil__menu_countbgread,
                    R.drawable.ic_badge, 0, 0, R.color.stencil__menu_item_text, R.color.stencil__white);
            this.messagesService = messagesService;
            setIcons(R.drawable.ic_messages, R.drawable.ic_messages_skin);
            setTitle(R.string.stencil__item_messages);
            setTtaTitle(ttaTitle);
        }

        @Override
        public void click(Context context) {
            MainActivity act = (MainActivity) context;

            MessagesFragment messages = new MessagesFragment();

            // Insert the fragment by replacing any existing fragment
            act.replaceFragment(messages);

            //notify adapter having a selected item changed
            getAdapter().notifyDataSetChanged();
        }

        @Override
        public void subscribe() {
            messagesService.registerObserver(this);
        }

        @Override
        public void unsubscribe() {
            messagesService.unregisterObserver(this);
        }

        @Override
        public void update(Observable observable, Object data) {
            MessagesService.Notification notification = (MessagesService.Notification) data;
            setQuantity(notification.getCount());
            setUnreaded(notification.hasUnread());
        }
    }

    public static class ReportMenuItem extends MenuItem {
        private final String ttaTitle = "Reports";

        public ReportMenuItem() {
            super(R.layout.stencil__view_menuitem_type2, R.drawable.stencil__menu_countbgread,
                    R.drawable.ic_badge, R.drawable.stencil__menu_bgselected, 0, R.color.stencil__menu_item_text, R.color.stencil__white);
            setTitle(0);
            setTtaTitle(ttaTitle);
            disableQuantity();
        }
    }

    public static class OrderMenuItem extends MenuItem {
        private final String ttaTitle = "Order";

        public OrderMenuItem() {
            super(R.layout.stencil__view_menuitem_type2, R.drawable.stencil__menu_countbgread,
                    R.drawable.ic_badge, R.drawable.stencil__menu_bgselected, 0, R.color.stencil__menu_item_text, R.color.stencil__white);
            setIcons(R.drawable.ic_orders, R.drawable.ic_orders_on);
            setTitle(R.string.stencil__item_orders);
            setTtaTitle(ttaTitle);
        }

        @Override
        public void click(Context context) {
            MainActivity act = (MainActivity) context;
            OrderFragment orderFragment = new OrderFragment();

            act.replaceFragment(orderFragment);
            getAdapter().notifyDataSetChanged();
        }
    }
}
