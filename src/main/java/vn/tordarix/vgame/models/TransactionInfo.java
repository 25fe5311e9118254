/*
 * One transaction record, filled from JSON by field name. Every field except cost, a double, is a
 * String, so ids, timestamps and the status arrive as text, and a caller that needs them as
 * numbers has to parse them itself.
 */
package vn.tordarix.vgame.models;

public class TransactionInfo {
    public String id;
    public String user_id;
    public String username;
    public String msisdn;
    public String package_id;
    public String content_id;
    public String status;
    public String service_number;
    public String description;
    public String channel_type;
    public String telco_code;
    public String telco_event_id;
    public String client_ip;
    public String application;
    public String partner_id;
    public String charging_code;
    public String created_at;
    public String updated_at;
    public double cost;
    public String package_name;
    public String content_name;
    public String time_amount;
    public String type;
}
