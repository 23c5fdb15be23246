# inline aapt2 <macro> resources (aapt v1 lacks them): @macro/x -> its value; drop the definitions
use File::Find; my (%m, @f); my $r = shift;
find(sub { push @f, $File::Find::name if -f && /\.xml$/ }, $r);
for my $p (@f) { open my $h, "<", $p; while (my $l = <$h>) { $m{$1} = $2 while $l =~ /<macro name="([^"]+)">([^<]*)<\/macro>/g } }
for my $k (keys %m) { 1 while $m{$k} =~ s/\@macro\/([\w.]+)/$m{$1}/ }
for my $p (@f) { local $/; open my $h, '<', $p; my $t = <$h>; close $h;
  next unless $t =~ /macro/;
  $t =~ s/^\s*<macro name="[^"]+">[^<]*<\/macro>\n//mg; $t =~ s/\@macro\/([\w.]+)/$m{$1}/g;
  open $h, '>', $p; print $h $t; close $h }
