#!/bin/sh
# Init script sample: AwsLoad replaces each [property] with that system property.
cd [com.zentera.cloudinit.home_dir]
[com.zentera.cloudinit.sudo] wget [com.zentera.cloudinit.download_url][com.zentera.cloudinit.download_file]
