package com.galnovio.wonderfie.payment;

/**
 * Told after a payment has gone through. The classes named in triggers are created by reflection
 * through their no-argument constructors.
 */
public interface IPaymentTrigger {
    String[] triggers = {
            "com.galnovio.wonderfie.book.BookTrigger"
    };

    void paymentSuccess();
}
