/*
 * Keeps one JSON-encoded object per subclass key, written and read through the setString and
 * getString inherited from BaseSharedPreferences, and notifies listeners registered for that key
 * whenever update writes a new value. Subclasses supply the key through getKey. The nested
 * CacheUtils prefixes it with SHARED_KEY and uses that one string as both the storage key and the
 * key into a static listener map shared by every instance. A listener is called once with the
 * stored value when it registers, then on each update of the same key, until removeListeners drops
 * its context or update prunes it.
 */
package com.velverix.dj.core.base;

import android.content.Context;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.google.gson.Gson;
import com.syvivel.common.base.db.BaseSharedPreferences;
import com.syvivel.common.utils.ALog;
import com.syvivel.common.utils.StrUtils;
import com.syvivel.common.utils.SystemUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class BaseCache<T> extends BaseSharedPreferences {

    private CacheUtils<T> cacheUtils;

    /**
     * Registers no listener; the value can still be read and written, and listeners added through
     * other instances for the same key are still called on update.
     */
    public BaseCache(Class<T> tClass){
        cacheUtils = new CacheUtils<>(tClass);
    }

    public BaseCache(Context context, Class<T> tClass, OnCacheTListener<T> onCacheTListener){
        cacheUtils = new CacheUtils<>(tClass);
        // getKey runs here, during construction, so a subclass must be able to return its key
        // before its own constructor body and field initializers have run.
        cacheUtils.addListener(context, getKey(), onCacheTListener);
    }

    /**
     * Stores obj, then synchronously calls every live listener of this key with the same obj
     * instance rather than a re-read copy.
     */
    public void update(T obj){
        cacheUtils.update(getKey(), obj);
    }

    /**
     * Parses the stored JSON on every call, so each call returns a new object; when nothing is
     * stored, the empty default makes Gson return null.
     */
    public T getData(){
        return cacheUtils.getCache(getKey());
    }

    public abstract String getKey();

    /**
     * Drops the listeners registered with this context, for every key; a destroyed activity
     * calls it so the static map does not keep it.
     */
    public static void removeListeners(Context context){
        CacheUtils.removeListeners(context);
    }

    private static class CacheUtils<T> extends BaseSharedPreferences{

        private final static String SHARED_KEY = "BASE-CACHE";
        public CacheUtils(Class<T>tClass){
            this.tClass = tClass;
        }
        private Class<T> tClass;

        /**
         * Static, so entries from every BaseCache of every type stay here until they are removed.
         * It is keyed by the same prefixed string used for storage, which is why addListener and
         * update format the key identically.
         */
        private final static Map<String, List<ListenerEntity>> MAP_LISTENER = new HashMap<>();
        public void addListener(Context context, String key, OnCacheTListener<T> listener){
            if(null != listener){
                // Fires before the listener is stored, so it sees the existing value, possibly
                // null, even if update is never called.
                listener.callback(getCache(key));
            }
            key = StrUtils.format("{}-{}", SHARED_KEY, key);
            List<ListenerEntity> list = MAP_LISTENER.get(key);
            // The first listener for a key creates the list and later ones append; nothing checks
            // for duplicates, so a listener added twice is called twice.
            if(null == list){
                list = new ArrayList<>();
            }
            // A null listener is still stored; update skips calling it but keeps the entry until
            // its context is gone.
            list.add(new ListenerEntity(context, listener));
            MAP_LISTENER.put(key, list);
        }


        private static void removeListeners(Context context){
            for(List<ListenerEntity> list : MAP_LISTENER.values()){
                for(int i = (list.size()-1); i >= 0; i--){
                    // Matches by identity, not equals, and walks backwards so removing index i
                    // does not shift entries that are still to be checked.
                    if(list.get(i).getContext() == context){
                        list.remove(i);
                    }
                }
            }
        }

        private T getCache(String key){
            ALog.e("开始拿数据");
            key = StrUtils.format("{}-{}", SHARED_KEY, key);
            // Reads through SystemUtils.context rather than a registered context, so reading does
            // not depend on any listener's lifecycle.
            return new Gson().fromJson(getString(SystemUtils.context, key, ""), tClass);
        }
        private void update(String key, T obj){
            key = StrUtils.format("{}-{}", SHARED_KEY, key);
            // The value is stored before any listener runs, so a listener that calls getData
            // already sees the new value.
            setString(SystemUtils.context, key, new Gson().toJson(obj));
            List<ListenerEntity> list = MAP_LISTENER.get(key);
            if(null == list){
                // With no listeners, the empty list only skips the loop; it is never put into the
                // map.
                list = new ArrayList<>();
            }
            ALog.e("监听的数量：{}", list.size());
            // 倒序遍历，便于移除已失效的监听
            for(int i = (list.size()-1); i >= 0; i--){
                ALog.e("循环到i=" + i);
                Context context = list.get(i).getContext();
                if(null == context){
                    // Besides removeListeners, entries are pruned here, during update. A listener
                    // whose context is null, or whose LifecycleOwner is DESTROYED, is dropped
                    // without being called.
                    list.remove(i);
                    continue;
                }
                // Only a LifecycleOwner context can be checked for destruction; any other context
                // stays registered until removeListeners drops it.
                if(context instanceof LifecycleOwner){
                    LifecycleOwner lifecycleOwner=(LifecycleOwner) context;
                    if(lifecycleOwner.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED){
                        list.remove(i);
                        continue;
                    }
                }
                if(null != list.get(i).getListener()){
                    list.get(i).getListener().callback(obj);
                }

            }

        }

    }

    /**
     * Pairs a listener with the context used to find and prune it; the listener type is raw, so
     * update passes obj to it unchecked.
     */
    static class ListenerEntity{
        private Context context;
        private OnCacheTListener listener;

        public ListenerEntity(Context context, OnCacheTListener listener) {
            this.context = context;
            this.listener = listener;
        }

        public ListenerEntity() {
        }

        public Context getContext() {
            return context;
        }

        public OnCacheTListener getListener() {
            return listener;
        }

        public void setContext(Context context) {
            this.context = context;
        }

        public void setListener(OnCacheTListener listener) {
            this.listener = listener;
        }


        protected boolean canEqual(final Object other) {
            return other instanceof ListenerEntity;
        }

        public boolean equals(final Object o) {
            if (o == this) return true;
            if (!(o instanceof ListenerEntity)) return false;
            final ListenerEntity other = (ListenerEntity) o;
            // canEqual makes the check symmetric, because both sides must accept each other as a
            // ListenerEntity.
            if (!other.canEqual(this)) return false;
            final Object this$context = this.getContext();
            final Object other$context = other.getContext();
            if (this$context == null ? other$context != null : !this$context.equals(other$context)) return false;
            final Object this$listener = this.getListener();
            final Object other$listener = other.getListener();
            if (this$listener == null ? other$listener != null : !this$listener.equals(other$listener)) return false;
            return true;
        }

        public int hashCode() {
            final int PRIME = 59;
            int result = 1;
            final Object $context = this.getContext();
            // A null field hashes as 43, so with both fields null the result is (1*59+43)*59+43 =
            // 6061.
            result = result * PRIME + ($context == null ? 43 : $context.hashCode());
            final Object $listener = this.getListener();
            result = result * PRIME + ($listener == null ? 43 : $listener.hashCode());
            return result;
        }

        public String toString() {
            return "BaseCache.ListenerEntity(context=" + this.getContext() + ", listener=" + this.getListener() + ")";
        }
    }

    /**
     * Receives the stored value at registration and each updated value afterwards; data may be
     * null.
     */
    public interface OnCacheTListener<T>{
        void callback(T data);
    }


}
