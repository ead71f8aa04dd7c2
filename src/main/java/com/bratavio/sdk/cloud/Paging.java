/*
 * Describes one page of a paged device query and turns it into query parameters for the cloud
 * service. A Paging wraps a Page, which holds the page number, page size and the ServerFilters.
 * Filters set through Paging are stored on that Page, so the Page alone is what getQueryMap
 * converts. Project's paged beacon and Blufi calls send that map and read back a data list plus a
 * total through the response classes here.
 */
package com.bratavio.sdk.cloud;

import com.bratavio.sdk.cloud.domain.Beacon;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Paging {
    private Page page;
    private ServerFilters filter;

    public Page getPage() {
        return page;
    }

    /**
     * Reads the filters from the current Page, not from the filter field, so it reflects any Page
     * swapped in with setPage.
     */
    public ServerFilters getFilter() {
        return page.getFilters();
    }

    public void setPage(Page page) {
        this.page = page;
    }

    /**
     * Writes onto the current Page, so page must be non-null, and a later setPage replaces these
     * filters along with it.
     */
    public void setFilter(ServerFilters filter) {
        page.setFilters(filter);

    }

    public static Paging defaultPaging() {
        return new Paging(Page.pageZero(),null);
    }

    /**
     * The filter is copied onto the Page only when non-null, so a null filter keeps whatever
     * filters the Page already carries.
     */
    public Paging(Page page, ServerFilters filter) {
        this.page = page;
        this.filter = filter;
        if (filter != null)
            setFilter(filter);
    }

    /**
     * Only the Page is converted, so its number, its size and any filters attached to it are what
     * reach the query.
     */
    Map<String,String> getQueryMap() {
        BluzoneClient.QueryObjectConverter converter = new BluzoneClient.QueryObjectConverter(new Gson());
        return converter.convert(page);
    }

    static class BlufiPagingResponse extends GenericPagingResponse {
        List<Blufi> data;
    }

    static class BeaconPagingResponse extends GenericPagingResponse {
        List<Beacon> data;
    }

    /**
     * Holds the total that Project's paged calls pass to DeviceListCallback alongside the data
     * list.
     */
    static class GenericPagingResponse {
        int total;
    }


    public static class ServerFilters {
        List<Filter> filters;
        String logic = "or";

        /**
         * The constructor takes field, operator and value in that order, which differs from the
         * declaration order.
         */
        static class Filter {
            String operator = "contains";
            String field;
            String value;

            public Filter() {
            }

            public Filter( String field, String operator,String value) {
                this.field = field;
                this.operator = operator;
                this.value = value;
            }
        }

        /**
         * Builds three contains-filters on name, deviceId and id64Hex with the same value, joined
         * under or logic, for a single search term.
         */
        public static ServerFilters defaultBeaconFiltersForValue(String value) {
            ServerFilters filters = new ServerFilters();
            filters.logic = "or";

            List<Filter> filterList = new ArrayList<>();

            filterList.add(new Filter("name","contains", value));
            filterList.add(new Filter("deviceId","contains", value));
            filterList.add(new Filter("id64Hex","contains", value));

            filters.filters = filterList;
            return filters;

        }

        public static ServerFilters defaultBlufiFiltersForValue(String value) {
            ServerFilters filters = new ServerFilters();
            filters.logic = "or";

            List<Filter> filterList = new ArrayList<>();

            filterList.add(new Filter("name","contains", value));
            filterList.add(new Filter("deviceId","contains", value));
            filterList.add(new Filter("sid64","contains", value));
            filterList.add(new Filter("sid64Hex","contains", value));
            filterList.add(new Filter("macAddress","contains", value));

            filters.filters = filterList;
            return filters;
        }
    }

    public static class Page {
        private int page;
        private int pageSize;
        private ServerFilters filter;
        public Page() {

        }


        public Page(int page, int pageSize) {
            this.page = page;
            this.pageSize = pageSize;
        }

        /**
         * Starts at page number 1 with 20 items per page and no filters.
         */
        public static Page pageZero() {
            return new Page(1, 20);
        }

        /**
         * Returns a new Page with the next number, the same size and the same filter.
         */
        public Page increment() {
          Page next = new Page(page+1, pageSize);
          // Shares the same ServerFilters object rather than copying it, so editing the filters
          // through one page changes both.
          next.filter = filter;
          return next;
        }

        public ServerFilters getFilters() {
            return filter;
        }

        public void setFilters(ServerFilters filter) {
            this.filter = filter;
        }

        public int getPage() {
            return page;
        }

        public int getPageSize() {
            return pageSize;
        }
    }


}
