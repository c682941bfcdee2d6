// Stand-in for the platform's price field, a kind of amount field (metadata "price:CURRENCYFIELD").
package kd.bos.entity.property;

public class PriceProp extends AmountProp {
}
