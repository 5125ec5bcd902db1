// Stand-in: the implementation class of the sample facade com.demo.app.OrderFacade of the host's metadata definition.
package standin.demo;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import com.kingdee.bos.BOSException;
import com.kingdee.bos.Context;
import com.kingdee.bos.service.job.util.DbConnector;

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

    /** Sum of the amounts of the sale orders of the customer with that number. */
    public BigDecimal totalAmount(String customerNumber) throws BOSException {
        Connection cn = DbConnector.getConnection(ctx);
        try {
            PreparedStatement ps = cn.prepareStatement("SELECT COALESCE(SUM(O.FAMOUNT), 0) FROM T_DEMO_SALEORDER O"
                    + " JOIN T_DEMO_CUSTOMER C ON O.FCUSTOMERID = C.FID WHERE C.FNUMBER = ?");
            ps.setString(1, customerNumber);
            ResultSet rs = ps.executeQuery();
            rs.next();
            return rs.getBigDecimal(1);
        } catch (java.sql.SQLException e) {
            throw new BOSException(e);
        } finally {
            try {
                cn.close();
            } catch (java.sql.SQLException e) {
                // closing a read-only statement's connection
            }
        }
    }
}
