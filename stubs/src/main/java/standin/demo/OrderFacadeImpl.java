// Stand-in: the implementation class of the sample facade com.demo.app.OrderFacade of the host's metadata definition.
package standin.demo;

import java.math.BigDecimal;

import com.kingdee.bos.BOSException;
import com.kingdee.bos.BOSObjectFactory;
import com.kingdee.bos.Context;
import com.kingdee.bos.metadata.MetaDataLoaderFactory;
import com.kingdee.bos.metadata.MetaDataPK;
import com.kingdee.bos.metadata.entity.EntityViewInfo;
import com.kingdee.bos.metadata.entity.FilterInfo;
import com.kingdee.bos.metadata.entity.FilterItemInfo;
import com.kingdee.eas.framework.CoreBaseCollection;
import com.kingdee.eas.framework.ICoreBase;

public class OrderFacadeImpl {
    private final Context ctx;

    public OrderFacadeImpl(Context ctx) {
        this.ctx = ctx;
    }

    public String greet(String name, Integer times) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < (times == null ? 1 : times.intValue()); i++) {
            sb.append(i == 0 ? "" : " ").append("Hello, ").append(name).append('!');
        }
        return sb.toString();
    }

    /** Sum of the amounts of the sale orders of the customer with that number, read through the ORM. */
    public BigDecimal totalAmount(String customerNumber) throws BOSException {
        ICoreBase orders = (ICoreBase) BOSObjectFactory.createBOSObject(ctx,
                MetaDataLoaderFactory.getMetaDataLoader(ctx).getEntity(MetaDataPK.create("com.demo.app.SaleOrder")).getType());
        EntityViewInfo view = new EntityViewInfo();
        view.setFilter(new FilterInfo());
        view.getFilter().getFilterItems().add(new FilterItemInfo("customer.number", customerNumber));
        BigDecimal total = BigDecimal.ZERO;
        CoreBaseCollection c = orders.getCollection(view);
        for (int i = 0; i < c.size(); i++) {
            Object amount = c.get(i).get("amount");
            total = amount == null ? total : total.add((BigDecimal) amount);
        }
        return total;
    }
}
