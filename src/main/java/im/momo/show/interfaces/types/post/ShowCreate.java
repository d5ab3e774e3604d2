/*
 * Post payload for creating a show: the ShowPostBase fields plus an optional Contact with a name
 * and an array of phone numbers.
 */
package im.momo.show.interfaces.types.post;

public class ShowCreate extends ShowPostBase {


    public static class Contact {
        private String name;
        /**
         * Stored by reference, so later changes to the caller's array show through getPhone.
         */
        private String[] phone;

        public String getName() {
            return name;
        }

        public Contact setName(String name) {
            this.name = name;
            return this;
        }

        public String[] getPhone() {
            return phone;
        }

        public Contact setPhone(String[] phone) {
            this.phone = phone;
            return this;
        }
    }

    private Contact contact;

    public Contact getContact() {
        return contact;
    }

    /**
     * Declared to return ShowPostBase, so a chain after this call can reach only the base setters.
     */
    public ShowPostBase setContact(Contact contact) {
        this.contact = contact;
        return this;
    }
}
